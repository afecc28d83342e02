/*
 * A config holding one type value, sent as a single byte under the PUSH_SCREEN_MODE command.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.a.Commands;
import com.calrovia.android.ble.core.e.Lists;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

public class Direction extends AbstractConfig {
    private int type;

    @Override
    public ByteBuffer createBuffer() {
        // The cast keeps only the low 8 bits, so a type of 257 goes out as 1. The buffer is
        // returned with its position at 1.
        return ByteBuffer.allocate(1).put((byte) this.type);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // The default is a list holding this very object, so whatever type it currently holds
        // serves as the default.
        return Lists.newArrayList(this);
    }

    @Override
    public Command getCommand() {
        return Commands.PUSH_SCREEN_MODE;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
