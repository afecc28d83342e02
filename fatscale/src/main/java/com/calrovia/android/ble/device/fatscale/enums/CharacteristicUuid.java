/*
 * Holds the Bluetooth characteristic UUIDs the scale code refers to, each one built from a full
 * 128-bit string in Bluetooth base UUID form.
 */
package com.calrovia.android.ble.device.fatscale.enums;

import java.util.UUID;

public enum CharacteristicUuid {

    DEVICE_A6_WRITE_ACK_UUID(UUID.fromString("0000A622-0000-1000-8000-00805f9b34fb")),
    DEVICE_A6_REPLY_ACK_UUID(UUID.fromString("0000A625-0000-1000-8000-00805f9b34fb")),
    DEVICE_A6_WRITE_DATA_UUID(UUID.fromString("0000A624-0000-1000-8000-00805f9b34fb")),

    CHARACTERISTIC_TX_UUID( UUID.fromString("0000BBB0-0000-1000-8000-00805F9B34FB")),
    CHARACTERISTIC_RX_UUID(UUID.fromString("0000BBB1-0000-1000-8000-00805F9B34FB"));


    private UUID uuid;

    private CharacteristicUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Enum constants are single shared instances, so a change here applies to every user of that
     * constant for the rest of the process.
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
