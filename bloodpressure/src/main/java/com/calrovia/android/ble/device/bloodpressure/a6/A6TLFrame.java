/*
 * Transport frame of the A6 protocol, whose payload starts with a two-byte big-endian command
 * value. Incoming payloads are split into command and body, outgoing ones prefix the command to a
 * config buffer, and createAck builds the fixed three-byte ack.
 */
package com.calrovia.android.ble.device.bloodpressure.a6;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A6TLFrame extends TLFrame<A6Command> {

    @Override
    public void acceptPayloadFromDevice(byte[] payload) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        // A payload shorter than two bytes makes getShort throw BufferUnderflowException.
        this.command = A6Command.fromCommand(byteBuffer.getShort());
        this.payload = new byte[byteBuffer.limit() - byteBuffer.position()];
        byteBuffer.get(this.payload, 0, this.payload.length);
    }

    @Override
    public void process(Peripheral registeredPeripheral) {
        super.process(registeredPeripheral);
    }

    public void wrapBytes(ByteBuffer buffer) {
        // This copies the whole backing array, so that array must be exactly limit bytes long. A
        // longer array overflows the allocation, and put throws BufferOverflowException.
        this.payload = ByteBuffer.allocate(2 + buffer.limit()).order(ByteOrder.BIG_ENDIAN).putShort((short) this.command.getCommandValue()).put(buffer.array()).array();
    }

    public static A6TLFrame createAck() {
        A6TLFrame a6TLFrame = new A6TLFrame();
        a6TLFrame.setAckFrame(true);
        a6TLFrame.setCommand(A6Command.ACK_COMMAND);
        a6TLFrame.setPayload(new byte[]{0, 1, 1});
        return a6TLFrame;
    }
}
