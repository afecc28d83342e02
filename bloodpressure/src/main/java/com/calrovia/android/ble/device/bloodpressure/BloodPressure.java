/*
 * Plugs the blood-pressure monitor into the BLE device manager. init registers the data type for
 * BP_MEASURE_DATA frames and the peripheral class for this device type. getService gives the A6
 * protocol UUID.
 */
package com.calrovia.android.ble.device.bloodpressure;

import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.BloodPressureMeasureData;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.device.bloodpressure.a6.A6Command;
import com.calrovia.android.ble.device.bloodpressure.a6.A6Peripheral;
import com.calrovia.android.ble.device.bloodpressure.a6.A6Service;

import java.util.UUID;

/**
 * The blood-pressure monitor's module entry, found through ServiceLoader.
 */
@AutoService(DeviceEntry.class)
public class BloodPressure implements DeviceEntry {

    @Override
    public void init(BleDeviceManager deviceManager) {
        // Maps BP_MEASURE_DATA to BloodPressureMeasureData, the type A6Command.decode asks the
        // factory to create when that command's frame is decoded.
        MeasureDataFactory.getInstance().register(A6Command.BP_MEASURE_DATA, BloodPressureMeasureData.class);
        PeripheralFactory.register(getDeviceType(), A6Peripheral.class);
        Log.i(EventType.NOR, "bloodPressure module initialized");
    }

    @Override
    public String getDeviceType() {
        // Gives "BloodPressure", the simple class name, so renaming the class changes the key that
        // init registers A6Peripheral under.
        return this.getClass().getSimpleName();
    }

    @Override
    public UUID getService() {
        return A6Service.PROTOCOL.getUuid();
    }

    @Override
    public void destroy() {
        Log.i(EventType.NOR, "bloodPressure module destroy");
    }
}
