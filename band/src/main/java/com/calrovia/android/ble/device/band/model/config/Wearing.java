/*
 * Sends the wearing-way code for PUSH_WEARING_WAY as a single byte.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class Wearing extends AbstractConfig {

    private int type;

    @Override
    public ByteBuffer createBuffer() {
        // One byte holds the low eight bits of type, so 257 would be sent as 1. The buffer is full
        // afterwards, with position 1.
        return ByteBuffer.allocate(1)
                .put((byte) type);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_WEARING_WAY;
    }

    public List<? extends AbstractConfig> defaultValue() {
        // Arrays.asList gives a fixed-size list over this instance, so adding or removing entries
        // throws UnsupportedOperationException. The type is not reset.
        return Arrays.asList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Wearing wearing = (Wearing) o;

        // Equality uses only the command, so all Wearing objects are equal.
        return getCommand() != null ? getCommand().equals(wearing.getCommand()) : wearing.getCommand() == null;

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
