/*
 * Encodes do-not-disturb settings into a 13-byte PUSH_DISTURB payload. The payload holds the
 * on/off flag, the start and end times, three zero bytes, and the raise-to-wake flag. No defaults
 * are supplied, and equality rests on the constant command.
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
 * 勿扰模式
 */
@Getter
@Setter
public class Silence extends AbstractConfig {

    /** 开关 */
    private boolean enable;

    /** 开始小时 */
    private short startHour;

    /** 开始分钟 */
    private short startMins;

    /** 结束小时 */
    private short endHour;

    /** 结束分钟 */
    private short endMins;

    /** 支持抬腕亮屏 */
    private boolean isEnableRaise = false;

    @Override
    public ByteBuffer createBuffer() {

        // Nine bytes are written into 13. ByteBuffer.allocate zero-fills, so the last four bytes
        // of the backing array stay 0x00, and the returned buffer's position is left at 9. Off is
        // 0x00 here.
        return ByteBuffer.allocate(13)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte)(enable ? 0x01 : 0x00))
                .put((byte) startHour)
                .put((byte) startMins)
                .put((byte) endHour)
                .put((byte) endMins)
                .put(new byte[]{0x00, 0x00, 0x00})
                .put((byte) (isEnableRaise ? 0x01 : 0x00))
                ;
    }

    /**
     * Returns an empty list, so no default do-not-disturb entry is produced.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_DISTURB;
    }

    /**
     * Equality checks only getCommand(), so differing times or flags do not make two instances
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Silence silence = (Silence) o;
        return getCommand() != null ? getCommand().equals(silence.getCommand()) : silence.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
