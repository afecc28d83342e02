/*
 * Maps the five standard device-information characteristic UUIDs to constants. fromUuid finds the
 * constant for a characteristic that was read, and onRead copies its text into a DeviceInfo.
 */
package com.calrovia.android.ble.core.valueobject;

import java.util.UUID;

/**
 * The device-information characteristics read on the first connection. Reading the model number
 * starts the authorization check.
 */
public enum DeviceInfoUUID {
    SYSTEM_ID_CHARACTERISTIC_UUID("00002a23-0000-1000-8000-00805f9b34fb"),
    MODEL_CHARACTERISTIC_UUID("00002a24-0000-1000-8000-00805f9b34fb"),
    FIRMWARE_CHARACTERISTIC_UUID("00002a26-0000-1000-8000-00805f9b34fb"),
    HARDWARE_CHARACTERISTIC_UUID("00002a27-0000-1000-8000-00805f9b34fb"),
    MANUFACTURER_CHARACTERISTIC_UUID("00002a29-0000-1000-8000-00805f9b34fb");

    private final UUID uuid;

    DeviceInfoUUID(String uuid) {
        this.uuid = UUID.fromString(uuid);
    }

    /**
     * Linear search. An unlisted UUID returns null, so callers must check the result before
     * calling onRead.
     */
    public static DeviceInfoUUID fromUuid(UUID uuid) {
        for (DeviceInfoUUID value : values()) {
            if (value.uuid.equals(uuid)) {
                return value;
            }
        }
        return null;
    }

    public void onRead(DeviceInfo deviceInfo, byte[] value) {
        // Decoded in the platform charset. trim also strips trailing NUL padding, since it removes
        // every char up to U+0020. A null value stores null.
        String text = value == null ? null : new String(value).trim();
        switch (this) {
            case MODEL_CHARACTERISTIC_UUID:
                deviceInfo.setModelNumber(text);
                break;
            // The firmware revision is stored as the software version.
            case FIRMWARE_CHARACTERISTIC_UUID:
                deviceInfo.setSoftwareVersion(text);
                break;
            case HARDWARE_CHARACTERISTIC_UUID:
                deviceInfo.setHardwareVersion(text);
                break;
            default:
                // The system id and the manufacturer name are read but not kept.
        }
    }
}
