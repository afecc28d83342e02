/*
 * Builds the 5-byte frame that carries a pool length under the swimming-info command, and can
 * reset itself to a default length of 20.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Layout: 4 zero bytes, then the pool length as a single byte.
 */
public class SwimPool extends AbstractConfig {

    private int channelLength;

    @Override
    public ByteBuffer createBuffer() {
        // The cast keeps only the low 8 bits, so a length of 300 is sent as 44 (300 - 256).
        return ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
                .putInt(0)
                .put((byte) channelLength);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_SWIMMING_INFO;
    }

    /**
     * This mutates this object to a 20 pool length and returns a list holding it.
     */
    public List<? extends AbstractConfig> defaultValue() {

        channelLength = 20;

        // The list holds this same object, not a copy, so a later setChannelLength also changes
        // the listed entry.
        return ArrayListUtil.newArrayList(this);
    }

    /**
     * Equality ignores the pool length.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SwimPool swimPool = (SwimPool) o;

        // getCommand always returns the same constant, so any two SwimPool objects are equal, and
        // hashCode agrees, so a set keeps at most one.
        return getCommand() != null ? getCommand().equals(swimPool.getCommand()) : swimPool.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }


    public int getChannelLength() {
        return channelLength;
    }

    public void setChannelLength(int channelLength) {
        this.channelLength = channelLength;
    }
}
