/*
 * Names characteristic UUIDs used by the monitor code. The A622, A624 and A625 entries hold the
 * same UUIDs that A6Service gives as strings.
 */
package com.calrovia.android.ble.device.bloodpressure.enums;

import java.util.UUID;

/**
 * @description: 特征值uuid
 */
public enum CharacteristicUuid {
    DEVICE_A6_WRITE_ACK_UUID(UUID.fromString("0000A622-0000-1000-8000-00805f9b34fb")),
    DEVICE_A6_REPLY_ACK_UUID(UUID.fromString("0000A625-0000-1000-8000-00805f9b34fb")),
    DEVICE_A6_WRITE_DATA_UUID(UUID.fromString("0000A624-0000-1000-8000-00805f9b34fb")),


    // - 读写特征值uuid
    CHARACTERISTIC_TX_UUID(UUID.fromString("0000BBB0-0000-1000-8000-00805F9B34FB")),
    CHARACTERISTIC_RX_UUID(UUID.fromString("0000BBB1-0000-1000-8000-00805F9B34FB"));

    private UUID uuid;

    CharacteristicUuid(UUID uuid) {
        this.uuid = uuid;

    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * This replaces the UUID on the shared enum constant, so every later getUuid call sees the new
     * value, including the checks in A6LLayer.interceptorAccept.
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
