/*
 * Carries the GPS on/off switch and serializes it as two bytes for PUSH_GPS_STATE: a constant 1,
 * then 1 for on or 0 for off.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ListUtils;

import java.nio.ByteBuffer;
import java.util.List;

public class GpsState extends AbstractConfig {

    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        return ByteBuffer.allocate(2)
                .put((byte) 1)
                .put((byte) (enable ? 1 : 0));
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Resets this instance to off and returns a list holding the same object. Asking for the
        // default therefore overwrites any value set earlier.
        this.enable = false;
        return ListUtils.newArrayList(this);
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_GPS_STATE;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
