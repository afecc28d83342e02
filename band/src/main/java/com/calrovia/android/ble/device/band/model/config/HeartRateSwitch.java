/*
 * Encodes the heart-rate detection switch for the pedometer heart-rate command, optionally with a
 * daily time window. The payload is one byte when no window is set and five bytes otherwise.
 * Equality depends only on the constant command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 心率功能开关
 */
@Getter
@Setter
public class HeartRateSwitch extends AbstractConfig {
    private boolean enable;//开关
    private boolean isFatScale;
    private short startHour;
    private short startMins;
    private short endHour;
    private short endMins;

    @Override
    public ByteBuffer createBuffer() {
        // Any positive time field turns on the window. All zeros mean no window, so a 00:00–00:00
        // window cannot be sent.
        boolean isSchedule = startHour > 0 || startMins > 0 || endHour > 0 || endMins > 0;
        // On is sent as 0x01 and off as 0x02, not 0x00. An enabled switch with a window from 22:00
        // to 07:00 gives 01 16 00 07 00.
        ByteBuffer buffer = ByteBuffer.allocate(1 + (isSchedule ? 4 : 0))
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 0x01 : 0x02));
        if (isSchedule)
            buffer.put((byte) startHour)
                    .put((byte) startMins)
                    .put((byte) endHour)
                    .put((byte) endMins);
        return buffer;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_HEART_RATE_DETECTION_PEDOMETER;
    }

    /**
     * Turns detection on in this instance and returns it in a new list, leaving the time fields as
     * they are.
     */
    public List<? extends AbstractConfig> defaultValue() {
        enable = true;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            HeartRateSwitch other = (HeartRateSwitch) o;
            return getCommand() != null ? getCommand().equals(other.getCommand()) : other.getCommand() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
