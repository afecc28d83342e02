/*
 * Sends three heart-rate zones as six one-byte bounds, lower then upper for each zone. age is held
 * but not written to the payload. Every instance equals every other, since equality looks only at
 * the constant command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @desc 心率区间选项
 */
@Getter
@Setter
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

        return ByteBuffer.allocate(6)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) rangeILeft)
                .put((byte) rangeIRight)
                .put((byte) rangeIILeft)
                .put((byte) rangeIIRight)
                .put((byte) rangeIIILeft)
                .put((byte) rangeIIIRight);
    }

    /**
     * No defaults: returns an empty, immutable list.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_MOMBO_PLUS_HEART_RATE_RANGE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            HeartRateRange range = (HeartRateRange) o;
            return getCommand() != null ? getCommand().equals(range.getCommand())
                    : range.getCommand() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }


}
