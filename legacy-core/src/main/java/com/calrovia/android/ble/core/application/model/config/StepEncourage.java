/*
 * Encodes the step encouragement switch and step threshold pushed under
 * PUSH_MOMBO_PLUS_ENCOURAGE_INFO.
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
public class StepEncourage extends AbstractConfig {

    private boolean enable;
    private int     step;

    @Override
    public ByteBuffer createBuffer() {
        // Five big-endian bytes: 1 when enabled or 2 when disabled, then the step count as an int.
        return ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 1 : 2))
                .putInt(step);
    }

    @Override
    public Command getCommand() {
        return CommandType.PUSH_MOMBO_PLUS_ENCOURAGE_INFO;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // The defaults overwrite this instance's fields, so calling defaultValue discards earlier
        // setter values; 7000 steps is sent as 01 00 00 1B 58.
        this.enable = true;
        this.step = 7000;
        return ListUtils.newArrayList(this);
    }

}
