/*
 * A band-protocol frame that reads the command from byte 2 of incoming device data and builds
 * outgoing payloads behind a 3-byte header AA 01 <command>. Setting the file flag turns both of
 * those steps into no-ops, so file-transfer frames must get their payload through setPayload, as
 * the file-transfer handlers do.
 */
package com.calrovia.android.ble.device.band.command;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandFrame extends TLFrame<BandCommand> {

    private boolean ancsMessage;
    private boolean file;

    public void acceptPayloadFromDevice(byte[] payload) {
        if (file) {
            return;
        }
        ByteBuffer wrapper = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        wrapper.position(2);
        // Needs at least 3 bytes. Byte 2 is read unsigned, so 0xA0 is looked up as 160.
        final int commandIntValue = UnsignedBytes.toInt(wrapper.get());
        this.command = BandCommand.fromCommand(commandIntValue);
        Log.i(EventType.NOR, "command: " + this.command);
        // wrap shares the caller's array, so the stored payload is that same array, header bytes
        // included.
        this.payload = wrapper.array();
        Log.i(EventType.BLE, mac, "final data package: " + DataUtils.byte2hex(this.payload));
    }

    @Override
    public void process(Peripheral aggregate) {
        super.process(aggregate);
    }

    public void wrapBytes(ByteBuffer byteBuffer) {
        if (file) {
            return; // 文件帧就不处理了
        }
        // The payload length is 3 plus the body's limit. For example, a 2-byte body gives AA 01
        // cmd b0 b1 with totalLength 5.
        this.payload = ByteBuffer.allocate(3 + byteBuffer.limit())
                .put((byte) 0xAA)
                .put((byte) 1)
                .put((byte) command.getCommandValue())
                .put(byteBuffer.array()).array();
        this.totalLength = payload.length;
        this.isAckFrame = false;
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
