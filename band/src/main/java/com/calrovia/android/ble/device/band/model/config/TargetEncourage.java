/*
 * Encodes a goal-reminder switch, a goal type and a goal amount for PUSH_ENCOURAGE_MULTI.
 * defaultValue also resets this instance to the default values.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class TargetEncourage extends AbstractConfig {

    private boolean enable;
    /**
     * Written as one byte, so only its low eight bits reach the device.
     */
    private int targetType;
    private int target;

    @Override
    public ByteBuffer createBuffer() {
        // The payload is six bytes: the switch as 1 for on or 2 for off, the target type as one
        // byte, then the target as a big-endian int. The defaults give 01 01 00 00 1B 58.
        return ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 1 : 2))
                .put((byte) targetType)
                .putInt(target);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_ENCOURAGE_MULTI;
    }

    /**
     * Sets this object to enabled, type 1 and 7000 instead of building a new one, and returns a
     * list containing it.
     */
    public List<? extends AbstractConfig> defaultValue() {
        enable = true;
        targetType = 1;
        target = 7000;

        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TargetEncourage that = (TargetEncourage) o;

        // Only the command is compared, so two instances with different targets are equal.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getTargetType() {
        return targetType;
    }

    public int getTarget() {
        return target;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTarget(int target) {
        this.target = target;
    }

}
