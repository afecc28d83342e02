/*
 * Extends the switch-based TLV value with a minute count in a 3-byte array. The array holds one
 * byte from the parent's value followed by the minutes as a big-endian short, so a longer parent
 * value would throw BufferOverflowException.
 */
package com.calrovia.android.ble.core.application.model.config;

import java.nio.ByteBuffer;

public class LightSleepAwake extends SwitchBasedTLVConfig {

    private short minutes;

    @Override
    protected byte[] getValue() {
        return ByteBuffer.allocate(3)
                .put(super.getValue())
                .putShort(minutes)
                .array();
    }

    @Override
    public Type getType() {
        return Type.LIGHT_SLEEP_AWAKE_SWITCH;
    }

    public void setMinutes(short minutes) {
        this.minutes = minutes;
    }

    public short getMinutes() {
        return minutes;
    }
}
