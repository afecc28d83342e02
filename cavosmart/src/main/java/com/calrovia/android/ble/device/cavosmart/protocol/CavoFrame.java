package com.calrovia.android.ble.device.cavosmart.protocol;

import com.calrovia.android.ble.core.serializer.protocol.LLFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CavoFrame extends LLFrame<CavoFrame> {

    private byte[] packetSerialNumber;
    /**
     * Continuation frames carry no index, so they are numbered in arrival order after the first
     * frame. Like CavoMessage's serial counter, it is shared by all devices.
     */
    private static int nextFrameSerialNumber;

    @Override
    public CavoFrame fromBytes(byte[] bytes, int mtu) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        // A frame starting with 0xAB is the first frame and has an 8-byte header: marker, one
        // skipped byte, total length, one skipped short, sid. Any other frame is a continuation,
        // and all of it is payload.
        if (buffer.get() == (byte) 0xAB) {
            packetSerialNumber = new byte[]{(byte) 0xAB};
            frameSerialNumber = 0;
            nextFrameSerialNumber = 1;
            buffer.get();
            totalLength = buffer.getShort();
            buffer.getShort();
            sid = buffer.getShort();
            payload = new byte[bytes.length - 8];
            buffer.get(payload);
            // The first frame carries mtu-8 bytes and each later frame mtu. With totalLength 50
            // and mtu 20: ceil(38/20)=2, plus 1 gives 3 frames.
            totalFrame = (int) Math.ceil((((double) totalLength - (mtu - 8)) / mtu * 1.0)) + 1;
        } else {
            frameSerialNumber = nextFrameSerialNumber++;
            payload = bytes;
            frameLength = payload.length;
        }
        buffer.clear();

        return this;
    }

    @Override
    public int getTotalLength() {
        return totalLength;
    }

    @Override
    public void wrapBytes(ByteBuffer byteBuffer) {

    }

    public byte[] getPacketSerialNumber() {
        return packetSerialNumber;
    }
}
