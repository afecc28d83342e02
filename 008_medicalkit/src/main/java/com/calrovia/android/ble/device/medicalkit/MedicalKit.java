package com.calrovia.android.ble.device.medicalkit;

import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.LogTag;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.MeasureDataRegistry;
import com.calrovia.android.ble.core.util.DeviceClassRegistry;
import com.calrovia.android.ble.device.medicalkit.model.Medicine;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalCommand;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalDevice;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalService;

import java.util.UUID;

/**
 * AutoService lists this class as a DeviceEntry service so a ServiceLoader lookup finds the module
 * without any explicit registration call.
 */
@AutoService(DeviceEntry.class)
public class MedicalKit implements DeviceEntry {


    @Override
    public void init(BleDeviceManager deviceManager) {
        // Packets carrying SYNC_DATA_RES are decoded into Medicine records through this mapping.
        MeasureDataRegistry.getInstance().register(MedicalCommand.SYNC_DATA_RES, Medicine.class);
        // The device type key is the simple class name, "MedicalKit", so renaming this class
        // changes the key MedicalDevice is registered under.
        DeviceClassRegistry.register(getDeviceType(), MedicalDevice.class);
        Logger.i(LogTag.NOR, "medicalKit module initialized");


    }

    @Override
    public String getDeviceType() {
        return getClass().getSimpleName();
    }

    @Override
    public UUID getService() {
        return MedicalService.PROTOCOL.getUuid();
    }

    @Override
    public void destroy() {
        // Nothing is unregistered here; the registrations made in init stay in place.
        Logger.i(LogTag.NOR, "medicalKit module destroy");
    }


}
