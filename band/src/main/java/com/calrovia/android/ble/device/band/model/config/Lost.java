/*
 * Encodes the anti-lost alert switch as a one-byte payload for PUSH_ANTI_LOST. defaultValue turns
 * this object on and offers it as the single default, and equality rests on the constant command
 * alone.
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
 * 防丢提醒
 */
@Getter
@Setter
public class Lost extends AbstractConfig {

    /** 开关 */
    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        // On is sent as 0x01 and off as 0x02, not 0x00.
        return ByteBuffer.allocate(1)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 0x01 : 0x02));
    }

    /**
     * Sets enable on this instance as a side effect before returning it, so the caller's object is
     * changed too.
     */
    public List<? extends AbstractConfig> defaultValue() {
        enable = true;

        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_ANTI_LOST;
    }

    /**
     * getCommand() always returns PUSH_ANTI_LOST, so any two Lost objects are equal whatever their
     * enable value, and all share one hash code.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Lost lost = (Lost) o;
        return getCommand() != null ? getCommand().equals(lost.getCommand()) : lost.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
