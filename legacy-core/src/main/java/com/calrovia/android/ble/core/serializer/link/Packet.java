package com.calrovia.android.ble.core.serializer.link;

/**
 * Subclasses need a public no-arg constructor, because PacketHandler creates instances
 * reflectively before calling fromBytes.
 */
public abstract class Packet<T extends Packet> extends Frame {

    /**
     * one call finished
     */
    private boolean writeDone;


    public abstract T fromBytes(byte[] data, int mtu);


    /**
     * According to the length and frame total to trim the whole payload
     *
     * @param payloadLength Low layer total length
     * @param totalFrame    total frame
     * @param payload       byte array need trimed
     * @return return a new byte array
     */
    public static byte[] trimPayload(int payloadLength, int totalFrame, byte[] payload) {

        // Multi-frame payloads lose 4 bytes. E.g. payloadLength 30 with 3 frames keeps 26. The
        // result must not exceed payload.length, or arraycopy throws.
        byte[] actualPayload = new byte[payloadLength - (totalFrame > 1 ? 4 : 0)];
        System.arraycopy(payload, 0, actualPayload, 0, actualPayload.length);
        return actualPayload;
    }

    public boolean isWriteDone() {
        return writeDone;
    }

    public void setWriteDone(boolean writeDone) {
        this.writeDone = writeDone;
    }
}
