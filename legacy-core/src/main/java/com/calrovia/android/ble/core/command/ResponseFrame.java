/*
 * Parses one incoming frame and tells a first frame from a later one by the top bit of its first
 * byte. The first frame also carries the serial number and total length, from which the expected
 * frame count is derived.
 */
package com.calrovia.android.ble.core.command;

import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.serializer.link.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ResponseFrame extends Packet<ResponseFrame> {

    private byte[] packetSerialNumber2;

    @Override
    public ResponseFrame fromBytes(byte[] packetBytes, int mtu) {
        ByteBuffer bf = ByteBuffer.wrap(packetBytes).order(ByteOrder.BIG_ENDIAN);
        byte header = bf.get();
        // A first frame holds a 2-byte serial number (header plus the next byte), the total
        // length, a 1-based frame number and the payload. The frame number is stored zero-based.
        int start = ByteUtils.toInt(header) >> 7;
        if (start == 1) {
            // 首帧：最高位为1时带序列号
            packetSerialNumber2 = new byte[]{header, bf.get()};
            totalLength = ByteUtils.toInt(bf.get());//总长度
            frameSerialNumber = ByteUtils.toInt(bf.get()) - 1;
            payload = new byte[packetBytes.length - 4];
            bf.get(payload);
            // Frames after the first carry mtu-1 payload bytes. With mtu 20 and total 40:
            // ceil((40-16)/19) + 1 = 3 frames.
            totalFrame = (int) (Math.ceil((totalLength - (mtu - 4)) / (((mtu - 1) * 1.0))) + 1);
        } else {
            // In a later frame, the header byte itself is the 1-based frame number.
            frameSerialNumber = ByteUtils.toInt(header) - 1;
            payload = new byte[packetBytes.length - 1];
            bf.get(payload);
            frameLength = payload.length;
        }

        bf.clear();
        return this;
    }

    @Override
    public int getTotalLength() {
        return totalLength;
    }

    @Override
    public void wrapBytes(ByteBuffer buffer) {

    }

    @Override
    public byte[] getPacketSerialNumber() {
        // Null until a first frame has been parsed.
        return packetSerialNumber2;
    }
}
