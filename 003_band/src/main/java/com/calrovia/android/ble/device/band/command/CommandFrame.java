package com.calrovia.android.ble.device.band.command;

import com.calrovia.android.ble.core.util.ByteArrayUtil;
import com.calrovia.android.ble.core.util.ByteConverter;
import com.calrovia.android.ble.core.aggregate.Aggregate;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.context.PayloadContext;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandFrame extends PayloadContext<BandCommand> {

    private boolean ancsMessage;
    private boolean file;

    /**
     * Only the command byte at index 2 is read; the first two bytes are skipped. Payloads shorter
     * than three bytes throw. File frames are left untouched.
     */
    public void acceptPayloadFromDevice(byte[] payload) {
        if (file) {
            return;
        }
        ByteBuffer wrapper = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        wrapper.position(2);
        final int commandIntValue = ByteConverter.toInt(wrapper.get());
        this.command = BandCommand.fromCommand(commandIntValue);
        Logger.i(LogCategory.NOR, "command: " + this.command);
        // array() returns the wrapped array itself, so payload keeps the whole frame, including
        // the header bytes.
        this.payload = wrapper.array();
        Logger.i(LogCategory.BLE, tag, "final data package: " + ByteArrayUtil.byte2hex(this.payload));
    }

    @Override
    public void process(Aggregate aggregate) {
        super.process(aggregate);
    }

    public void wrapBytes(ByteBuffer byteBuffer) {
        if (file) {
            return; // 文件帧就不处理了
        }
        // Layout is 0xAA, 1, the command byte, then the body: a 4-byte body gives a 7-byte
        // payload. The body's backing array must be exactly limit bytes long, or put overflows.
        this.payload = ByteBuffer.allocate(3 + byteBuffer.limit())
                .put((byte) 0xAA)
                .put((byte) 1)
                .put((byte) ((BandCommand) command).getCommandValue())
                .put(byteBuffer.array()).array();
        this.payloadLength = payload.length;
        this.ackFrame = false;
    }

    public boolean isANCSMessage() {
        return ancsMessage;
    }

    public void setANCSMessage(boolean ancsMessage) {
        this.ancsMessage = ancsMessage;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public boolean isFile() {
        return file;
    }

}
