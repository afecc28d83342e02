package com.calrovia.android.ble.core.aggregate;

import com.calrovia.android.ble.core.application.BleDeviceManager;

import java.util.UUID;

/**
 * A device module. Modules are found with ServiceLoader (@AutoService) when the manager is
 * initialized; each registers its peripheral class under its device type.
 */
public interface DeviceEntry {

    void init(BleDeviceManager manager);

    /**
     * The device type under which the module's peripheral class is registered.
     */
    String getDeviceType();

    /**
     * The advertised service that identifies the module's devices in a scan.
     */
    UUID getService();

    void destroy();
}
