/*
 * Sends the heart-rate detection mode as a single byte taken from the enum position. Equality uses
 * only the constant command, so all instances compare equal.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * @desc  智能检测模式
 */
@Getter
@Setter
public class HeartRateSmartSwitch extends AbstractConfig {
    private Mode mode;

    /**
     * 0 表示关闭 1 表示全天开启 2 表示智能检测
     */
    public enum Mode {
        CLOSE,//关闭
        ENABLE,//全天开启
        SMART//智能检测
    }

    @Override
    public ByteBuffer createBuffer() {

        // A null mode throws here, so set one or call defaultValue first.
        return ByteBuffer.allocate(1)
                .put((byte) mode.ordinal());
    }

    /**
     * Sets this instance to all-day detection and returns it in a new list.
     */
    public List<? extends AbstractConfig> defaultValue() {
        mode = Mode.ENABLE;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_HEART_DETECTION;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            HeartRateSmartSwitch other = (HeartRateSmartSwitch) o;
            return getCommand() != null ? getCommand().equals(other.getCommand()) : other.getCommand() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
