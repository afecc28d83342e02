/*
 * Splits outgoing SkipRopePacket payloads into chunks for the SKIP_ROPE write characteristic and
 * queues them through the PacketHandler base. Each fully received packet is answered with a short
 * acknowledgement packet.
 */
package com.calrovia.android.ble.core.skiprope;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.serializer.link.Packet;
import com.calrovia.android.ble.core.serializer.link.PacketHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class SkipRopeLayer extends PacketHandler<SkipRopeFrame, SkipRopePacket, SkipRopeDevice> {

    public SkipRopeLayer(SkipRopeDevice connection) {
        super(connection);
    }

    @Override
    public void onReceiveFullPackage(SkipRopePacket response, UUID characteristicId) {
        //终帧 0xFC A0
        SkipRopePacket ackFrame = new SkipRopePacket();
        ackFrame.setCommand((SkipRopeCommand) response.getBasicCommand());
        // The ack follows the wrapBytes layout: FC A0, a little-endian sum, then a body made of
        // the command byte, a short 1 and a 0. The sum field is the command value plus 1, which
        // equals the byte sum of that body, e.g. for REALTIME_RESULT (0x02) the bytes are FC A0 03
        // 00 02 01 00 00.
        byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0xFC)
                .put((byte) 0xA0)
                .putShort((short) (response.getBasicCommand().getCommandValue() + 1))
                .put((byte) response.getBasicCommand().getCommandValue())
                .putShort((short) 1)
                .put((byte) 0)
                .array();
        ackFrame.setPayload(bytes);
        ackFrame.setTotalFrame(1);
        writeValue(ackFrame, null);
    }

    @Override
    public void writeValue(SkipRopePacket request, CountDownLatch check) {
        ByteBuffer sendBuffer = ByteBuffer.wrap(request.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        BluetoothGattCharacteristic characteristic = DeviceType.SKIP_ROPE.getWriteCharacteristicUuid(connection);
        List<Packet> list = new ArrayList<>();
        // The chunk count is taken from request.getTotalFrame(). The first chunk holds up to 20
        // payload bytes and each later one a serial byte plus up to 19, so the 8-byte ack goes out
        // whole as one chunk.
        for (int i = 0; i < request.getTotalFrame(); i++) {
            int buff;
            if (i == 0) {
                buff = Math.min(20, sendBuffer.limit() - sendBuffer.position());
            } else {
                buff = Math.min(20, sendBuffer.limit() - sendBuffer.position() + 1);
            }
            byte[] bytes = new byte[buff];
            if (i != 0) {
                bytes[0] = (byte) i;
            }
            // frames after the first carry their serial number in the first byte
            sendBuffer.get(bytes, i == 0 ? 0 : 1, i == 0 ? bytes.length : bytes.length - 1);
            SkipRopeFrame frame = new SkipRopeFrame();
            frame.setPayload(bytes);
            list.add(frame);
        }
        super.enqueue(new WriteRequest(characteristic, list, request.getBasicCommand(), check));
    }

    @Override
    public int getTotalLength(int totalLength, Packet response) {
        // Reports the packet's declared total length plus 3.
        return response.getTotalLength() + 3;
    }
}
