/*
 * Plugs the medicine-kit device into the BLE core as a DeviceEntry that AutoService registers.
 * init sets up two things: SYNC_DATA_RES replies decode into Medicine records, and MedicalDevice
 * serves this device type. The service UUID from MedicalService identifies the device's protocol
 * service.
 */
package com.calrovia.android.ble.device.medicalkit;

import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.device.medicalkit.model.Medicine;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalCommand;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalDevice;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalService;

import java.util.UUID;

@AutoService(DeviceEntry.class)
public class MedicalKit implements DeviceEntry {


    @Override
    public void init(BleDeviceManager deviceManager) {
        // Replies carrying SYNC_DATA_RES are decoded into Medicine records.
        MeasureDataFactory.getInstance().register(MedicalCommand.SYNC_DATA_RES, Medicine.class);
        PeripheralFactory.register(getDeviceType(), MedicalDevice.class);
        Log.i(EventType.NOR, "medicalKit module initialized");


    }

    @Override
    public String getDeviceType() {
        // The simple class name is the key used with PeripheralFactory, so renaming this class
        // changes the registered device type.
        return getClass().getSimpleName();
    }

    @Override
    public UUID getService() {
        return MedicalService.PROTOCOL.getUuid();
    }

    @Override
    public void destroy() {
        Log.i(EventType.NOR, "medicalKit module destroy");
    }


}
