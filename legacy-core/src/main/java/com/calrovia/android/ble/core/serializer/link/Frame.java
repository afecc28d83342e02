/*
 * Holds the state shared by link-layer frames: a payload, the frame's serial within its message,
 * the frame count, a low-layer total length and a packet serial number. Subclasses fill these
 * while parsing, and wrapBytes leaves the ByteBuffer layout to each subclass.
 */
package com.calrovia.android.ble.core.serializer.link;

import java.nio.ByteBuffer;

public abstract class Frame {
    protected byte[] payload;
    /**
     * PacketHandler uses this as the reassembly key, with 0 marking the first frame of a message.
     */
    protected int frameSerialNumber;
    protected int frameLength;
    protected byte[] packetSerialNumber;
    /**
     * total frame
     */
    protected int totalFrame = 0;
    /**
     * low layer frame total length
     */
    protected int totalLength;

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public int getFrameSerialNumber() {
        return frameSerialNumber;
    }

    public void setPacketSerialNumber(byte[] serialNumber) {
        this.packetSerialNumber = serialNumber;
    }

    public byte[] getPacketSerialNumber() {
        return packetSerialNumber;
    }

    public int getTotalFrame() {
        return totalFrame;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public abstract void wrapBytes(ByteBuffer bb);

    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    public void setTotalFrame(int totalFrame) {
        this.totalFrame = totalFrame;
    }
}
