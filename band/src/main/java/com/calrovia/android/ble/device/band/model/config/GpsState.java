/*
 * Sends the GPS on/off setting as two bytes, 0x01 followed by 1 or 0. Equality and hashing depend
 * only on the command, which is constant, so all GpsState instances are equal and a hash set holds
 * at most one.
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
 * @desc gps 开关
 */
@Getter
@Setter
public class GpsState extends AbstractConfig {
    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        return ByteBuffer.allocate(2)
                .put((byte) 0x01)
                .put((byte) (enable ? 0x01 : 0x00));
    }

    /**
     * Resets this instance to off and returns it in a new list, so the caller gets this same
     * object, not a copy.
     */
    public List<? extends AbstractConfig> defaultValue() {
        enable = false;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_GPS_STATE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            GpsState state = (GpsState) o;
            return getCommand() != null ? getCommand().equals(state.getCommand())
                    : state.getCommand() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
