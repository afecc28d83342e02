/*
 * Transport-layer frame for the A6 protocol, whose payload starts with a 2-byte big-endian command
 * value. Outgoing frames are built by wrapBytes or createAck and written by A6LLayer.
 * acceptPayloadFromDevice splits a reassembled incoming payload into its command and the remaining
 * bytes.
 */
package com.calrovia.android.ble.device.fatscale.a6;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A6TLFrame extends TLFrame<A6Command> {

    public void acceptPayloadFromDevice(byte[] payload) {
        final ByteBuffer byteBuffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        // The command comes off the first two bytes, and payload keeps only what follows.
        this.command = A6Command.fromCommand(byteBuffer.getShort());
        this.payload = new byte[byteBuffer.limit() - byteBuffer.position()];
        byteBuffer.get(this.payload, 0, this.payload.length);
        Log.i(EventType.BLE, mac, "final data package: " + DataUtils.byte2hex(this.payload));
    }

    @Override
    public void process(Peripheral peripheral) {
        super.process(peripheral);
    }

    public void wrapBytes(ByteBuffer byteBuffer) {
        this.payload = ByteBuffer.allocate(2 + byteBuffer.limit()).order(ByteOrder.BIG_ENDIAN).putShort((short) (command.getCommandValue())).put(byteBuffer.array()).array();
    }

    /**
     * Builds the fixed three-byte ack; its ack flag makes A6LLayer.writeValue send it unsplit and
     * without response.
     */
    public static A6TLFrame createAck() {
        A6TLFrame a6TLFrame = new A6TLFrame();
        a6TLFrame.setAckFrame(true);
        a6TLFrame.setCommand(A6Command.ACK_COMMAND);
        a6TLFrame.setPayload(new byte[]{0, 1, 1});
        return a6TLFrame;
    }
}
