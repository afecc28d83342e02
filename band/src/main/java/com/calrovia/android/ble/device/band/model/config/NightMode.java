/*
 * Encodes do-not-disturb-at-night settings as a five-byte PUSH_ATNIGHT payload: an on/off byte and
 * then the start and end hour and minute. Equality rests on the constant command, and no defaults
 * are supplied.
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
 * 夜间模式
 */
@Getter
@Setter
public class NightMode extends AbstractConfig {

    /** 开关 */
    private boolean enable;

    /** 开始时间 小时 */
    private short startHour;

    /** 开始时间 分钟 */
    private short startMins;

    /** 结束时间 小时 */
    private short endHour;

    /** 结束时间 分钟 */
    private short endMins;

    @Override
    public ByteBuffer createBuffer() {
        // The switch uses 0x01 for on and 0x02 for off, unlike the 0x00 off value in Silence. Each
        // time field is narrowed to one byte, and no range check is applied.
        return ByteBuffer.allocate(5)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 0x01 : 0x02))
                .put((byte) startHour)
                .put((byte) startMins)
                .put((byte) endHour)
                .put((byte) endMins);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_ATNIGHT;
    }

    /**
     * An empty list means no preset night-mode setting is pushed.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    /**
     * getCommand() is constant, so all NightMode instances are equal regardless of their times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        NightMode nightMode = (NightMode) o;
        return getCommand() != null ? getCommand().equals(nightMode.getCommand()) : nightMode.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
