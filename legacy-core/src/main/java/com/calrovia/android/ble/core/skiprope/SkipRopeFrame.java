/*
 * Parses one received notification chunk. A chunk opening with 0xFC is the head: it carries the
 * declared total length and the frame count derived from it, and its payload is everything after
 * the 4-byte header. Any other chunk is a continuation whose first byte is its serial number.
 */
package com.calrovia.android.ble.core.skiprope;

import com.calrovia.android.ble.core.utils.ByteUtils;
import com.calrovia.android.ble.core.serializer.link.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SkipRopeFrame extends Packet<SkipRopeFrame> {

    @Override
    public SkipRopeFrame fromBytes(byte[] bytes, int mtu) {
        ByteBuffer receiveBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte serial = receiveBuffer.get();
        if (ByteUtils.toInt(serial) == 0xFC) {
            receiveBuffer.position(5);
            this.totalLength = receiveBuffer.getShort();
            this.frameSerialNumber = 0;
            // The opening frame holds mtu-7 bytes and each later frame holds mtu-1. Example:
            // mtu 20, totalLength 40 gives ceil(27/19)+1 = 3 frames.
            this.totalFrame = (int) Math.ceil((this.totalLength - (mtu - 7)) / ((mtu - 1) * 1.0)) + 1;
            receiveBuffer.position(4);
            payload = new byte[bytes.length - 4];
            receiveBuffer.get(payload);
        } else {
            this.frameSerialNumber = serial;
            payload = new byte[bytes.length - 1];
            receiveBuffer.get(payload);
            this.frameLength = payload.length;
        }
        return this;
    }

    @Override
    public int getTotalLength() {
        return super.getTotalLength();
    }

    @Override
    public void wrapBytes(ByteBuffer payload) {
    }
}
