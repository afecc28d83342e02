/*
 * Holds a minute count for light-sleep wake-up on top of the switch state inherited from
 * SwitchBasedTLVConfig, and appends it to the parent's value bytes when the TLV payload is built.
 */
package com.calrovia.android.ble.device.band.model.config;

import java.nio.ByteBuffer;

public class LightSleepAwake extends SwitchBasedTLVConfig {

    /**
     * 设置分钟
     */
    private short minutes;

    @Override
    protected byte[] getValue() {

        // The 3-byte buffer leaves one byte for super.getValue() and two for minutes, written
        // big-endian by ByteBuffer's default order. A longer parent value would throw
        // BufferOverflowException.
        return ByteBuffer.allocate(3)
                .put(super.getValue())
                .putShort(minutes)
                .array();
    }

    /**
     * Equality and hashCode use only getCommand(), so every minutes value compares equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LightSleepAwake that = (LightSleepAwake) o;
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public void setMinutes(short minutes) {
        this.minutes = minutes;
    }

    public short getMinutes() {
        return minutes;
    }
}
