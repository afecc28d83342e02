package com.calrovia.android.ble.core.application.model.enums;

/**
 * Where a peripheral came from: rebuilt from the cache at init, found by a search, or already
 * connected to the system.
 */
public enum DeviceSource {
    INITIALIZED,
    SEARCH,
    SYSTEM_CONNECTED_DEVICE
}
