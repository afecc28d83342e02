/*
 * Encodes the step-encouragement switch and step goal for PUSH_MOMBO_PLUS_ENCOURAGE_INFO.
 * defaultValue doubles as an initializer that fills this instance with default values.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class StepEncourage extends AbstractConfig {
    private boolean enable;
    private int step;

    @Override
    public ByteBuffer createBuffer() {
        // The payload is five bytes: the switch as 1 for on and 2 for off, then the step count as
        // a big-endian int. The defaults give 01 00 00 1B 58.
        return ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 1 : 2))
                .putInt(step);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_MOMBO_PLUS_ENCOURAGE_INFO;
    }

    /**
     * Overwrites this instance's fields with enabled and 7000 steps, then returns a list holding
     * this same object, so any earlier settings are lost.
     */
    public List<? extends AbstractConfig> defaultValue() {

        enable = true;

        step = 7000;

        return ArrayListUtil.newArrayList(this);
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StepEncourage that = (StepEncourage) o;

        // Compares the command only, so field values never affect equality.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getStep() {
        return step;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setStep(int step) {
        this.step = step;
    }
}
