/*
 * Pushes the time display format code under PUSH_TIME_FORMAT; equality and hash code depend only
 * on type.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.command.CommandType;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ListUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
public class TimeFormat extends AbstractConfig {
    private int type;

    @Override
    public ByteBuffer createBuffer() {
        // Three bytes with only the first written, so the other two remain zero.
        return ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN).put((byte) type);
    }

    @Override
    public Command getCommand() {
        return CommandType.PUSH_TIME_FORMAT;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // No field is reset here, so the single default carries whatever type holds, 0 on a fresh
        // instance.
        return ListUtils.newArrayList(this);
    }
}
