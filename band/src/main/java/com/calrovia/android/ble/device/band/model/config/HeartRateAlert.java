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
 * @desc 是否开启心率预警
 */
@Getter
@Setter
public class HeartRateAlert extends AbstractConfig {

    private boolean enable = true;
    private int rangeLeft = 40;
    private int rangeRight = 180;

    /* 0x01 判断区间范围， 0x02 一次判断，即超越范围一次就提醒 */
    private int type;

    @Override
    public ByteBuffer createBuffer() {
        // The type is mapped before encoding: 1 is sent as 2, any other value as 1. The field
        // keeps its value, so repeated calls send the same bytes.
        int sentType;
        if (type == 1) {
            sentType = 2;
        } else {
            sentType = 1;
        }
        // There are 7 bytes: the sent type as a 4-byte big-endian int, then upper bound, lower
        // bound and enable. Type 2 is sent as 00 00 00 02.
        return ByteBuffer.allocate(7)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(sentType)
                .put((byte) rangeRight)
                .put((byte) rangeLeft)
                .put((byte) (enable ? 0x01 : 0x00));
    }

    public List<? extends AbstractConfig> defaultValue() {
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_HEART_RATE_ALERT;
    }
}
