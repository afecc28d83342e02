/*
 * Parses one received frame as a single-frame packet: the byte at index 1 gives the body length
 * and the body follows it, e.g. bytes [x, 3, a, b, c] yield payload [a, b, c] and totalLength 3.
 */
package com.calrovia.android.ble.core.frame;

import com.calrovia.android.ble.core.serializer.link.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MedicineFrame extends Packet<MedicineFrame> {

    @Override
    public MedicineFrame fromBytes(byte[] bytes, int mtu) {
        ByteBuffer receiveBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        receiveBuffer.position(1);
        // length
        this.frameLength = receiveBuffer.get();
        this.totalFrame = 1;
        this.totalLength = this.frameLength;
        // data
        payload = new byte[this.frameLength];
        // Bytes past the stated length are ignored; too few throw BufferUnderflowException.
        receiveBuffer.get(payload);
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
