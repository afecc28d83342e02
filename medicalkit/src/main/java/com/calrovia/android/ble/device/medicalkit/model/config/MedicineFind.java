/*
 * Represents the medical kit's find-device request as a configuration whose only content is its
 * command.
 */
package com.calrovia.android.ble.device.medicalkit.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalCommand;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Find-device request with no payload: createBuffer returns null and there are no defaults.
 */
public class MedicineFind extends AbstractConfig {

    @Override
    public ByteBuffer createBuffer() {
        return null;
    }

    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        // Every instance returns this same constant, since the class declares no fields that could
        // vary it.
        return MedicalCommand.FIND_DEVICE;
    }
}
