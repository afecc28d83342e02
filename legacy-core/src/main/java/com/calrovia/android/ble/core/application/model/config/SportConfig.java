/*
 * Describes sport pace and distance pushed to the device under PUSH_SPORTS_INFO, and supplies no
 * default instances.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.command.CommandType;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SportConfig extends AbstractConfig {

    private short pace;
    private int distance;

    @Override
    public ByteBuffer createBuffer() {
        // Ten big-endian bytes: four zero bytes, the pace as a short, then the distance as an int;
        // the buffer comes back with its position at the end.
        return ByteBuffer.allocate(10)
                .order(ByteOrder.BIG_ENDIAN)
                .putInt(0)
                .putShort(pace).putInt(distance);
    }

    @Override
    public Command getCommand() {
        return CommandType.PUSH_SPORTS_INFO;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

}
