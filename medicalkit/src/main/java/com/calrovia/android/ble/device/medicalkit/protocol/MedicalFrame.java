/*
 * Parses one incoming notification into a single frame. Byte 0 is skipped, byte 1 gives the
 * length, and the bytes after it up to that length form the payload. Outgoing frames get their
 * payload set directly, so wrapBytes does nothing.
 */
package com.calrovia.android.ble.device.medicalkit.protocol;

import com.calrovia.android.ble.core.serializer.protocol.LLFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MedicalFrame extends LLFrame<MedicalFrame> {

    @Override
    public void wrapBytes(ByteBuffer payload) {


    }
    @Override
    public int getTotalLength() {
        return super.getTotalLength();
    }

    @Override
    public MedicalFrame fromBytes(byte[] data, int mtu) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // byte 1 holds the length of the data that follows
        buffer.position(Math.min(1, buffer.limit()));
        this.frameLength = buffer.hasRemaining() ? buffer.get() : 0;
        this.totalFrame = 1;
        this.totalLength = frameLength;
        // The length is read unsigned and capped by what actually arrived. For example, [x, 05, a,
        // b, c] yields payload a b c, and empty data gives length 0 and an empty payload.
        this.payload = new byte[Math.min(frameLength & 0xFF, buffer.remaining())];
        buffer.get(payload);
        return this;
    }

}
