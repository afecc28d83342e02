/*
 * Holds the heart-rate alert switch, its two bounds and a type, and serializes them into a 7-byte
 * big-endian payload for PUSH_HEART_RATE_ALERT. The fields start as enabled with bounds 40 to 180,
 * and createBuffer maps the type before writing it.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ListUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class HeartRateAlert extends AbstractConfig {
    private boolean enable = true;
    private int rangeLeft = 40;
    private int rangeRight = 180;
    private int type;

    public HeartRateAlert() {
    }

    @Override
    public ByteBuffer createBuffer() {
        // Maps the stored type on every call: 1 is sent as 2 and anything else as 1. The field
        // keeps its value, so serializing twice gives the same bytes.
        int sentType;
        if (type == 1)
            sentType = 2;
        else
            sentType = 1;

        // The layout is the 4-byte mapped type, then the upper bound, the lower bound and the
        // switch. With type 1 and the default bounds the bytes are 00 00 00 02, B4, 28, 01.
        return ByteBuffer.allocate(7)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(sentType)
                .put((byte) rangeRight)
                .put((byte) rangeLeft)
                .put((byte) (enable ? 1 : 0));
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns this instance unchanged. The default is whatever values the object holds now,
        // not a reset to 40 and 180.
        return ListUtils.newArrayList(this);
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_HEART_RATE_ALERT;
    }


    public boolean isEnable() {
        return enable;
    }

    public int getRangeLeft() {
        return rangeLeft;
    }

    public int getRangeRight() {
        return rangeRight;
    }

    public int getType() {
        return type;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setRangeLeft(int rangeLeft) {
        this.rangeLeft = rangeLeft;
    }

    public void setRangeRight(int rangeRight) {
        this.rangeRight = rangeRight;
    }

    public void setType(int type) {
        this.type = type;
    }
}
