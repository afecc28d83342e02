/*
 * Represents the real-time heart-rate measurement switch under REALTIME_HR. It builds no payload
 * buffer, returns itself as the only default, and treats all instances as equal through the
 * constant command.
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
 * 实时心率测量状态
 */
public class RealTimeHeartRateSwitch extends AbstractConfig {

    /** 开关 */
    @Getter
    @Setter
    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.REALTIME_HR;
    }

    /**
     * The returned instance keeps whatever enable value it already had; the field's default is
     * false.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return ArrayListUtil.newArrayList(this);
    }

    /**
     * Equality ignores enable, so an on switch and an off switch compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RealTimeHeartRateSwitch that = (RealTimeHeartRateSwitch) o;
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
