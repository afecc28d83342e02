/*
 * Lists the GATT characteristic UUIDs the BLE code works with, each a 16-bit short id placed in
 * the Bluetooth base UUID, and lets callers ask whether a characteristic may be enabled at once.
 * Each constant holds one UUID read through getUuid, and enableImmediate checks a given UUID
 * against eight of these constants.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.UUID;

public enum CharacteristicUuid {

    DEVICE_A6_WRITE_ACK_UUID(UUID.fromString("0000A622-0000-1000-8000-00805f9b34fb")),
    DEVICE_A6_WRITE_DATA_UUID(UUID.fromString("0000A624-0000-1000-8000-00805f9b34fb")),
    PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID(UUID.fromString("0000A502-0000-1000-8000-00805f9b34fb")),
    PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID(UUID.fromString("0000A501-0000-1000-8000-00805f9b34fb")),
    STANDARD_HEART_RATE_MEASUREMENT_UUID(UUID.fromString("00002A37-0000-1000-8000-00805f9b34fb")),
    /**
     * Hex digits are parsed without regard to case, so this lower-case form equals the same id
     * written in upper case.
     */
    PEDOMETER_A5_PRODUCT_TESTING_UUID(UUID.fromString("00004a02-0000-1000-8000-00805f9b34fb")),
    PEDOMETER_A5_504(UUID.fromString("0000a504-0000-1000-8000-00805f9b34fb")),
    PEDOMETER_A5_505(UUID.fromString("0000a505-0000-1000-8000-00805f9b34fb")),
    PEDOMETER_A5_506(UUID.fromString("0000a506-0000-1000-8000-00805f9b34fb")),
    PEDOMETER_A5_507(UUID.fromString("0000a508-0000-1000-8000-00805f9b34fb")),
    PEDOMETER_A5_508(UUID.fromString("0000a507-0000-1000-8000-00805f9b34fb")),
    /**
     * OTA 升级
     */
    PEDOMETER_A5_OTA_UUID(UUID.fromString("0000a701-0000-1000-8000-00805f9b34fb")),

    CHARACTERISTIC_TX_UUID(UUID.fromString("0000BBB0-0000-1000-8000-00805F9B34FB")),
    CHARACTERISTIC_RX_UUID(UUID.fromString("0000BBB1-0000-1000-8000-00805F9B34FB")),

    PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID(UUID.fromString("0000fcc6-0000-1000-8000-00805f9b34fb")),

    PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID(UUID.fromString("0000fcc8-0000-1000-8000-00805f9b34fb"));

    /**
     * Enum constants are single shared instances, so setUuid changes this value for every user of
     * the constant, enableImmediate included.
     */
    private UUID uuid;

     CharacteristicUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    // 除下列特征外，其余特征可立即启用
    public static boolean enableImmediate(UUID uuid) {
        // Uses UUID value equality, so a null or unlisted UUID matches none of the eight and
        // yields true, while 00002A37-0000-1000-8000-00805f9b34fb yields false.
        return !(STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().equals(uuid) ||
                PEDOMETER_A5_PRODUCT_TESTING_UUID.getUuid().equals(uuid) ||
                PEDOMETER_A5_OTA_UUID.getUuid().equals(uuid) ||
                PEDOMETER_A5_504.getUuid().equals(uuid) ||
                PEDOMETER_A5_505.getUuid().equals(uuid) ||
                PEDOMETER_A5_506.getUuid().equals(uuid) ||
                PEDOMETER_A5_507.getUuid().equals(uuid) ||
                PEDOMETER_A5_508.getUuid().equals(uuid));

    }
}
