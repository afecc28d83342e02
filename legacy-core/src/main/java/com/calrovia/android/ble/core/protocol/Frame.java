/*
 * Holds one device command and its payload. Incoming bytes are split into a big-endian two-byte
 * command code and the rest, and outgoing payloads get that code put in front. An ack flag tells
 * PacketLayer to send the frame on the ack characteristic.
 */
package com.calrovia.android.ble.core.protocol;

import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.link.Response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame extends Response<DeviceCommand> {
    @Override
    public void acceptPayloadFromDevice(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw).order(ByteOrder.BIG_ENDIAN);
        command = DeviceCommand.fromCommand(buffer.getShort());
        // Everything after the code becomes the payload, so a two-byte input leaves an empty
        // payload.
        payload = new byte[buffer.limit() - buffer.position()];
        buffer.get(payload, 0, payload.length);
    }

    @Override
    public void process(DeviceConnection owner) {
        super.process(owner);
    }

    @Override
    public void wrapBytes(ByteBuffer byteBuffer) {

        byte[] bytes = byteBuffer.array();
        // The two extra bytes hold the command code ahead of the buffer contents, so the command
        // must be set before this is called.
        ByteBuffer allocate = ByteBuffer.allocate(byteBuffer.limit() + 2).order(ByteOrder.BIG_ENDIAN);
        payload = allocate
                .putShort((short) command.getCommandValue())
                .put(bytes)
                .array();
    }

    public static Frame createAck() {
        Frame frame = new Frame();
        frame.setAckFrame(true);
        frame.setCommand(DeviceCommand.ACK_COMMAND);
        frame.setPayload(new byte[]{0, 1, 1});
        return frame;
    }
}
