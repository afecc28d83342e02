/*
 * Encodes the heart-rate measurement period as two bytes, on/off then the period. equals and
 * hashCode compare only the constant command, so any two instances are equal.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @desc 心率检测周期
 */
@Getter
@Setter
public class HeartRatePeriod extends AbstractConfig {
    private boolean enable;
    private int period;

    @Override
    public ByteBuffer createBuffer() {
        // period is cut to its low 8 bits, so only 0–255 go through unchanged; 300 is sent as 44.
        return ByteBuffer.allocate(2)
                .put((byte) (enable ? 0x01 : 0x00))
                .put((byte) period);
    }

    /**
     * Returns null rather than a list, so callers must check before iterating.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.HEART_PERIOD;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            HeartRatePeriod other = (HeartRatePeriod) o;
            return getCommand() != null ? getCommand().equals(other.getCommand())
                    : other.getCommand() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

}
