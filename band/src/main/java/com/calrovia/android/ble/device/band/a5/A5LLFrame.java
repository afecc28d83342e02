/*
 * Parses one link-layer chunk into a zero-based frame number and payload and, for a packet's first
 * chunk, also the packet serial number, total length and expected frame count.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A5LLFrame extends LLFrame<A5LLFrame> {

    private byte[] packetSerialNumber;

    @Override
    public A5LLFrame fromBytes(byte[] bytes, int mtu) {
        ByteBuffer bf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte first = bf.get();
        // A set top bit on the first byte marks a first frame: two serial bytes, a length byte, a
        // frame number; later frames carry only a one-byte frame number.
        if (UnsignedBytes.toInt(first) >> 7 == 1) {
            packetSerialNumber = new byte[] {first, bf.get()};
            totalLength = UnsignedBytes.toInt(bf.get());
            frameSerialNumber = UnsignedBytes.toInt(bf.get()) - 1;
            payload = new byte[bytes.length - 4];
            bf.get(payload);
            // The first frame holds mtu − 4 payload bytes and each later one mtu − 1: with mtu 20
            // and length 50, ceil(34 / 19) + 1 = 3.
            totalFrame = (int) Math.ceil((totalLength - (mtu - 4)) / ((mtu - 1) * 1.0)) + 1;
        } else {
            frameSerialNumber = UnsignedBytes.toInt(first) - 1;
            payload = new byte[bytes.length - 1];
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

    public void wrapBytes(ByteBuffer byteBuffer) {

    }

    public byte[] getPacketSerialNumber() {
        return packetSerialNumber;
    }
}
