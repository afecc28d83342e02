/*
 * Pushes the swimming pool lane length under PUSH_SWIMMING_INFO, defaulting to 20.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.command.CommandType;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ListUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SwimPool extends AbstractConfig {
    //泳道长度.
    private int channelLength;

    @Override
    public ByteBuffer createBuffer() {
        // Four zero bytes, then the length in one byte, so values above 255 keep only their low 8
        // bits; 300 would be sent as 44.
        return ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
                .putInt(0)
                .put((byte) channelLength);
    }

    @Override
    public Command getCommand() {
        return CommandType.PUSH_SWIMMING_INFO;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Overwrites the current length on this instance before returning it as the single
        // default.
        this.channelLength = 20;
        return ListUtils.newArrayList(this);
    }
}
