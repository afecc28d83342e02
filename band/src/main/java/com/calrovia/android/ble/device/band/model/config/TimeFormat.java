/*
 * Sends the time display format code for PUSH_TIME_FORMAT as a three-byte payload.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class TimeFormat extends AbstractConfig {

    private int type;

    @Override
    public ByteBuffer createBuffer() {
        // Only the first byte is written. allocate zero-fills, so bytes two and three are zero and
        // the position stays at 1. The type is cast to byte, keeping its low eight bits.
        return ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN)
                .put((byte) type);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_TIME_FORMAT;
    }

    /**
     * Returns this instance unchanged in a list, so the default type is whatever was set, or 0 if
     * nothing was.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TimeFormat that = (TimeFormat) o;

        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
