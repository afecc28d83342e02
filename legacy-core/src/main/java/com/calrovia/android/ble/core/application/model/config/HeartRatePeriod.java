/*
 * Holds whether periodic heart-rate measurement is on and its period, written as two bytes for
 * HEART_PERIOD: 1 or 0, then the period cast to a byte, so a period above 255 wraps.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

public class HeartRatePeriod extends AbstractConfig {

    private boolean enable;
    private int period;

    @Override
    public ByteBuffer createBuffer() {
        return ByteBuffer.allocate(2)
                .put((byte) (enable ? 1 : 0))
                .put((byte) period);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns null, so no default instance is provided.
        return null;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.HEART_PERIOD;
    }


    public boolean isEnable() {
        return enable;
    }

    public int getPeriod() {
        return period;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
