/*
 * Sends the wearing style code under PUSH_WEARING_WAY as a single byte.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.command.CommandType;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Wearing extends AbstractConfig {
    private int type;

    @Override
    public ByteBuffer createBuffer() {
        // Only the low 8 bits of type are kept.
        return ByteBuffer.allocate(1).put((byte) type);
    }

    @Override
    public Command getCommand() {
        return CommandType.PUSH_WEARING_WAY;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Arrays.asList gives a fixed-size list holding this instance, so callers cannot add or
        // remove entries, and its current type serves as the default.
        return Arrays.asList(this);
    }
}
