/*
 * Sends the chosen watch-face style as a single byte, the type's position in DialPlateType.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 表盘样式
 */
@Getter
@Setter
public class DialPlate extends AbstractConfig {

    private DialPlateType type;

    @Override
    public ByteBuffer createBuffer() {

        // FIRST goes out as 0 and SIXTH as 5; type must not be null.
        return ByteBuffer.allocate(1).order(ByteOrder.BIG_ENDIAN).put((byte) type.ordinal());
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Sets this instance to FIRST and returns it as the only default entry, so taking the
        // default changes the caller's object.
        setType(DialPlateType.FIRST);
        return ListUtils.newArrayList(this);
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_CLOCK_DIA_STYLE;
    }

    public enum DialPlateType{
        FIRST,
        SECOND,
        THIRD,
        FOURTH,
        FIFTH,
        SIXTH
    }
}
