/*
 * Turns a pedometer-control frame into a ControlState from one byte, and getCommand links this
 * decoder to the PEDOMETER_CONTROL command.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.ControlState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class ControlCommand extends AbstractMeasureData {

    private ControlState controlState;

    @Override
    public void decode(byte[] data) {
        // Byte order does not affect the single-byte read below. A frame shorter than 4 bytes
        // makes position or get throw.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Only the unsigned byte at offset 3 is read. The rest of the frame is ignored.
        byteBuffer.position(3);
        this.controlState = ControlState.valueOf(UnsignedBytes.toInt(byteBuffer.get()));
    }

    public List<MeasureCommand> getCommand() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove commands.
        return Arrays.asList(BandCommand.PEDOMETER_CONTROL);
    }
}
