/*
 * Plugs the blood glucose meter into the BLE core. AutoService lists the class as a DeviceEntry
 * provider. init maps the type key to BloodSugarDevice and binds the real-time and history
 * commands to BloodSugarMeasureData. syncData pushes a SynchronizeData config to one connected
 * meter. init must run before syncData, because syncData reads the manager that init stores.
 */
package com.calrovia.android.ble.device.bloodsugar;

import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.device.bloodsugar.model.BloodSugarMeasureData;
import com.calrovia.android.ble.device.bloodsugar.model.config.SynchronizeData;
import com.calrovia.android.ble.device.bloodsugar.protocol.BloodSugarCommand;
import com.calrovia.android.ble.device.bloodsugar.protocol.BloodSugarDevice;
import com.calrovia.android.ble.device.bloodsugar.protocol.GattService;

import java.util.Map;
import java.util.UUID;

@AutoService(DeviceEntry.class)
public class BloodSugar implements DeviceEntry {

    /**
     * Set only by init; if init never ran, syncData throws NullPointerException on its first use.
     */
    private BleDeviceManager deviceManager;

    @Override
    public void init(BleDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        PeripheralFactory.register(getDeviceType(), BloodSugarDevice.class);
        MeasureDataFactory.getInstance().register(BloodSugarCommand.REAL_TIME_DATA, BloodSugarMeasureData.class);
        MeasureDataFactory.getInstance().register(BloodSugarCommand.HISTORY_DATA, BloodSugarMeasureData.class);
        Log.i(EventType.NOR, "bloodsugar module initialized");
    }

    public void syncData(String macAddress, SynchronizeData config) {
        Log.i(EventType.NOR, macAddress, "start sync data");
        Map<String, Peripheral> deviceMap = deviceManager.getPeripheral();
        // The checks run in this order: manager initialized, address known, peripheral is a
        // BloodSugarDevice; each failure throws instead of returning.
        if(!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }
        if(!deviceMap.containsKey(macAddress)) {
            throw new IllegalStateException("illegal mac address");
        }
        Peripheral device = deviceMap.get(macAddress);
        if (!(device instanceof BloodSugarDevice)) {
            throw new IllegalArgumentException("当前设备无需随机数配对");
        }
        // A null latch is passed, so the caller has nothing to wait on for this write.
        device.updateConfig(config, null);
    }

    @Override
    public UUID getService() {
        return GattService.PROTOCOL.getUuid();
    }

    @Override
    public String getDeviceType() {
        // The key is the runtime simple class name, "BloodSugar" here; init registers the device
        // class under this same key, so renaming the class changes the type.
        return getClass().getSimpleName();
    }

    @Override
    public void destroy() {
        Log.i(EventType.NOR, "bloodsugar module destroy");
    }
}
