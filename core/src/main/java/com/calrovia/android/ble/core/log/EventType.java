package com.calrovia.android.ble.core.log;

/**
 * The category of a log record. The tag is what the Android log shows; each stays within the
 * 23-character tag limit of older Android versions.
 */
public enum EventType {
    /**
     * General SDK events.
     */
    NOR("BleSdk-NOR"),
    /**
     * Bluetooth scanning, connection and data transfer.
     */
    BLE("BleSdk-BLE"),
    /**
     * Network requests.
     */
    NET("BleSdk-NET"),
    /**
     * Application-side events.
     */
    APP("BleSdk-APP");

    private final String tag;

    EventType(String tag) {
        this.tag = tag;
    }

    /**
     * The tag used for the Android log.
     */
    public String getTag() {
        return tag;
    }
}
