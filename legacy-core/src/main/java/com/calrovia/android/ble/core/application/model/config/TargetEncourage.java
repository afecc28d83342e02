/*
 * Encodes a goal encouragement setting pushed under PUSH_ENCOURAGE_MULTI: an on/off flag, a goal
 * type code and a target amount.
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
public class TargetEncourage extends AbstractConfig {

    private boolean enable;
    private int     targetType;
    private int     target;

    @Override
    public ByteBuffer createBuffer() {
        // Six big-endian bytes: 1 when enabled or 2 when disabled, the target type as one byte,
        // then the target as an int.
        return ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 1 : 2))
                .put((byte) targetType)
                .putInt(target);
    }

    @Override
    public Command getCommand() {
        return CommandType.PUSH_ENCOURAGE_MULTI;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Defaults overwrite this instance: enabled, type 1 and target 7000, sent as 01 01 00 00
        // 1B 58.
        this.enable = true;
        this.targetType = 1;
        this.target = 7000;
        return ListUtils.newArrayList(this);
    }
}
