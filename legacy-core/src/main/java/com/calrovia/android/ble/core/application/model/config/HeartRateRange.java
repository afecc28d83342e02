/*
 * Holds three heart-rate bands, each with a lower and an upper bound, and serializes them as six
 * single bytes for PUSH_MOMBO_PLUS_HEART_RATE_RANGE. The bands go in order I, II, III, with the
 * lower bound before the upper. age is stored and readable but never written into the payload.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class HeartRateRange extends AbstractConfig {

    private int age;

    private int rangeILeft;
    private int rangeIRight;
    private int rangeIILeft;
    private int rangeIIRight;
    private int rangeIIILeft;
    private int rangeIIIRight;

    @Override
    public ByteBuffer createBuffer() {
        // Each bound is cast to one byte, so values from 128 to 255 keep their bit pattern; for
        // example, 180 is sent as 0xB4. The byte-order setting has no effect on single-byte puts.
        return ByteBuffer.allocate(6)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) rangeILeft)
                .put((byte) rangeIRight)
                .put((byte) rangeIILeft)
                .put((byte) rangeIIRight)
                .put((byte) rangeIIILeft)
                .put((byte) rangeIIIRight);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns an empty list, so no default range is pushed.
        return Collections.emptyList();
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_MOMBO_PLUS_HEART_RATE_RANGE;
    }

    public int getAge() {
        return age;
    }

    public int getRangeILeft() {
        return this.rangeILeft;
    }

    public int getRangeIRight() {
        return this.rangeIRight;
    }

    public int getRangeIILeft() {
        return this.rangeIILeft;
    }

    public int getRangeIIRight() {
        return this.rangeIIRight;
    }

    public int getRangeIIILeft() {
        return this.rangeIIILeft;
    }

    public int getRangeIIIRight() {
        return this.rangeIIIRight;
    }

    public void setAge(int age) {
        this.age = age;
    }

    /**
     * The parameter has a different name, but it sets rangeILeft.
     */
    public void setRangeILeft(int rangeILeftMin) {
        this.rangeILeft = rangeILeftMin;
    }

    public void setRangeIRight(int rangeIRight) {
        this.rangeIRight = rangeIRight;
    }

    public void setRangeIILeft(int rangeIILeft) {
        this.rangeIILeft = rangeIILeft;
    }

    public void setRangeIIRight(int rangeIIRight) {
        this.rangeIIRight = rangeIIRight;
    }

    public void setRangeIIILeft(int rangeIIILeft) {
        this.rangeIIILeft = rangeIIILeft;
    }

    public void setRangeIIIRight(int rangeIIIRight) {
        this.rangeIIIRight = rangeIIIRight;
    }

}
