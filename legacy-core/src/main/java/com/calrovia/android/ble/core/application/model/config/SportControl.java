/*
 * Builds the start or stop request for a sport mode sent under SPORT_CONTROL, with no default
 * instances.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.application.model.enums.SportMode;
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
public class SportControl extends AbstractConfig {

    private SportMode sportMode;
    private boolean   start;

    @Override
    public ByteBuffer createBuffer() {
        // Nine bytes are allocated but six are written: four zeros, the mode's type code, then the
        // start flag, so the last three stay zero. A null sportMode throws NullPointerException
        // here.
        return ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN)
                .putInt(0)
                .put((byte) sportMode.getType())
                .put((byte) (start ? 0 : 1));
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public Command getCommand() {
        return CommandType.SPORT_CONTROL;
    }
}
