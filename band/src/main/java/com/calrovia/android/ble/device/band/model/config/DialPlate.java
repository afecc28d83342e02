/*
 * Picks which of six watch-face styles the band shows and sends the style as one byte on the clock
 * dial-style command. defaultValue selects the first style, and equality depends only on the fixed
 * command.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 表盘设置
 */
public class DialPlate extends AbstractConfig {

    private DialPlateType type;

    @Override
    public ByteBuffer createBuffer() {
        // type must be set first. The byte is the ordinal, FIRST 0 through SIXTH 5, so THIRD goes
        // out as 0x02.
        return ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte) type.ordinal());
    }

    /**
     * Sets FIRST on this instance itself and returns a one-element list holding it.
     */
    public List<? extends AbstractConfig> defaultValue() {
        setType(DialPlateType.FIRST);
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_CLOCK_DIA_STYLE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DialPlate that = (DialPlate) o;
        // All DialPlate objects share one command, so they compare equal whatever their type.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }


    public DialPlateType getType() {
        return type;
    }

    public void setType(DialPlateType type) {
        this.type = type;
    }

    /**
     * 表盘类型
     */
    public enum DialPlateType {
        /**
         * 第一类表盘
         */
        FIRST,
        /**
         * 第二类表盘
         */
        SECOND,
        /**
         * 第三类表盘
         */
        THIRD,
        /**
         * 第四类表盘
         */
        FOURTH,
        /**
         * 第五类表盘
         */
        FIFTH,
        /**
         * 第六类表盘
         */
        SIXTH;
    }
}
