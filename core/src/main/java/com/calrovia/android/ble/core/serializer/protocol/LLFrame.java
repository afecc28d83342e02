/*
 * Base for link-layer frames. Each subclass parses one received chunk through fromBytes for a
 * given MTU, and the writeDone flag lets LLayer hold back the next write until the current frame's
 * write is reported done.
 */
package com.calrovia.android.ble.core.serializer.protocol;

/**
 * 数据链路层
 */
public abstract class LLFrame<T extends LLFrame> extends BaseFrame {
    private boolean writeDone;

    public abstract T fromBytes(byte[] bytes, int mtu);

    public static byte[] trimPayload(int totalLength, int totalFrame, byte[] result) {
        // Packets of more than one frame drop 4 bytes from the declared length, and the result is
        // clamped to between 0 and result.length. For example, totalLength 30 with 3 frames and 40
        // bytes keeps 26 bytes, while totalLength 2 with 3 frames keeps 0.
        int realPayloadLength = totalLength - (totalFrame > 1 ? 4 : 0);
        realPayloadLength = Math.max(0, Math.min(realPayloadLength, result.length));
        byte[] tmpBuffer = new byte[realPayloadLength];
        System.arraycopy(result, 0, tmpBuffer, 0, tmpBuffer.length);
        return tmpBuffer;
    }

    public boolean isWriteDone() {
        return writeDone;
    }

    public void setWriteDone(boolean writeDone) {
        this.writeDone = writeDone;
    }
}
