/*
 * Reads one control state from the byte at offset 3 of the payload by mapping it through
 * ControlState.valueOf; getCommand lists the pedometer control command.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.application.model.enums.ControlState;
import com.calrovia.android.ble.core.command.PedometerCommand;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

public class ControlCommand extends AbstractMeasureData {

    private ControlState controlState;

    @Override
    public void decode(byte[] value) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(3);
        // A payload shorter than 4 bytes makes position or get throw before controlState changes.
        this.controlState = ControlState.valueOf(ByteUtils.toInt(byteBuffer.get()));
    }

    @Override
    public List<Command> getCommand() {
        return Arrays.asList(PedometerCommand.PEDOMETER_CONTROL);
    }

    public ControlState getControlState() {
        return controlState;
    }

    public void setControlState(ControlState controlState) {
        this.controlState = controlState;
    }
}
