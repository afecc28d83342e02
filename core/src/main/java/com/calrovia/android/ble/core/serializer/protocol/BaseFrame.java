/*
 * Holds the fields that link-layer and transport-layer frames share: the device id, the payload
 * bytes, the frame and packet serial numbers, the frame count, the lengths and the session id.
 * Subclasses implement wrapBytes to work with a ByteBuffer.
 */
package com.calrovia.android.ble.core.serializer.protocol;

import java.nio.ByteBuffer;

public abstract class BaseFrame {
    /**
     * LLayer sets this to peripheral.getId() on each reassembled transport frame.
     */
    protected String mac;
    protected byte[] payload;
    protected int frameLength;
    protected int frameSerialNumber;
    protected byte[] packetSerialNumber;
    /**
     * Defaults to 0. When frame 0 reports 0 here, LLayer ends reassembly without storing anything.
     */
    protected int totalFrame = 0;


    /**
     * No setter exists here, so subclasses assign frameLength and totalLength directly.
     */
    protected int totalLength;
    /**
     * Session id of a packet; LLayer copies frame 0's sid to the transport-layer frame.
     */
    protected short sid;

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

    public byte[] getPacketSerialNumber() {
        return packetSerialNumber;
    }

    public int getTotalFrame() {
        return totalFrame;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public abstract void wrapBytes(ByteBuffer buffer);

    public void setPacketSerialNumber(byte[] packetSerialNumber) {
        this.packetSerialNumber = packetSerialNumber;
    }

    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    public void setTotalFrame(int totalFrame) {
        this.totalFrame = totalFrame;
    }

    public short getSid() {
        return sid;
    }

    public void setSid(short sid) {
        this.sid = sid;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
