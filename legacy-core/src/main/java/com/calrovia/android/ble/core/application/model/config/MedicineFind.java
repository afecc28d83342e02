package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.frame.MedicineCommand;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * No fields are held. createBuffer and defaultValue both return null, so only getCommand gives
 * this config any meaning.
 */
public class MedicineFind extends AbstractConfig {


    @Override
    public ByteBuffer createBuffer() {
        return null;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public Command getCommand() {
        return MedicineCommand.FIND_DEVICE;
    }
}
