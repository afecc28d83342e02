/*
 * Gives each known GATT service UUID an enum constant and says which CharacteristicUuid carries
 * writes and which carries reads for it. The base getters return null, and each constant overrides
 * only what it needs, so callers get null where a service has no such characteristic. fromUuid
 * maps a discovered UUID back to its constant by a linear scan. Because uuid can be changed with
 * setUuid, a change affects every user of that shared constant and what fromUuid matches.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.UUID;

/**
 * 服务UUID, 基础为0000XXXX-0000-1000-8000-00805F9B34FB
 */
public enum ServiceUuid {

    /**
     * 通讯服务
     */
    DEVICE_SERVICE_UUID_A6(UUID.fromString("0000A602-0000-1000-8000-00805f9b34fb")) {
        // Only the write side has its own characteristic here; the read side stays at the null
        // default.
        @Override
        public CharacteristicUuid getWriteCharacteristic() {
            return CharacteristicUuid.DEVICE_A6_WRITE_DATA_UUID;
        }

        @Override
        public CharacteristicUuid getReadCharacteristic() {
            return super.getReadCharacteristic();
        }
    },

    /**
     * 通讯服务
     */
    DEVICE_A6_SERVICE_UUID_BP(UUID.fromString("0000A610-0000-1000-8000-00805f9b34fb")) {
        // Both getters defer to the null defaults, so DEVICE_A6_SERVICE_UUID_BP reports no write
        // and no read characteristic.
        @Override
        public CharacteristicUuid getWriteCharacteristic() {
            return super.getWriteCharacteristic();
        }

        @Override
        public CharacteristicUuid getReadCharacteristic() {
            return super.getReadCharacteristic();
        }
    },

    /**
     * 通讯服务
     */
    PEDOMETER_SERVICE_UUID_A5(UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb")) {
        @Override
        public CharacteristicUuid getWriteCharacteristic() {
            return CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID;
        }

        @Override
        public CharacteristicUuid getReadCharacteristic() {
            return super.getReadCharacteristic();
        }
    },

    /**
     * 通讯服务
     */
    PEDOMETER_ANCS_SERVICE_UUID(UUID.fromString("0000fcc0-0000-1000-8000-00805f9b34fb")) {

        // This is the only constant that returns a characteristic of its own for both writing and
        // reading.
        @Override
        public CharacteristicUuid getWriteCharacteristic() {
            return CharacteristicUuid.PEDOMETER_ANCS_WRITE_CHARACTERISTIC_UUID;
        }

        @Override
        public CharacteristicUuid getReadCharacteristic() {
            return CharacteristicUuid.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID;
        }
    },

    /**
     * *******************************************************************************************************************************
     * EN:Device WiFi Service UUID <br/>
     * <br / >CN:设备WiFi服务UUID
     * *******************************************************************************************************************************
     */
    DEVICE_WIFI_SERVICE_UUID(UUID.fromString("0000AAAA-0000-1000-8000-00805F9B34FB")) {
        @Override
        public CharacteristicUuid getWriteCharacteristic() {
            return CharacteristicUuid.CHARACTERISTIC_TX_UUID;
        }

        @Override
        public CharacteristicUuid getReadCharacteristic() {
            return super.getReadCharacteristic();
        }
    },

    /**
     * 实时心率服务
     */
    PEDOMETER_REALTIME_HR(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")) {
        // Only the read getter is overridden, and it returns the base null, so both getters give
        // null for this service.
        @Override
        public CharacteristicUuid getReadCharacteristic() {
            return super.getReadCharacteristic();
        }
    };

    /**
     * The field is not final; setUuid replaces it on the single shared constant.
     */
    private UUID uuid;

    ServiceUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * This is the default for constants with no write characteristic, so callers must handle null.
     */
    public CharacteristicUuid getWriteCharacteristic() {
        return null;
    }

    public CharacteristicUuid getReadCharacteristic() {
        return null;
    }

    /**
     * Returns the first constant whose uuid equals the argument, or null for a null or unknown
     * UUID. For example, 0000180d-0000-1000-8000-00805f9b34fb gives PEDOMETER_REALTIME_HR.
     */
    public static ServiceUuid fromUuid(UUID uuid) {
        if (uuid != null) {
            for (ServiceUuid deviceGattServiceUUID : ServiceUuid.values()) {
                // UUID.equals compares the parsed 128-bit value, so the letter case in the strings
                // above does not affect matching.
                if (deviceGattServiceUUID.uuid.equals(uuid)) {
                    return deviceGattServiceUUID;
                }
            }
        }
        return null;
    }
}
