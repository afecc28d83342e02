/*
 * Parses one raw GATT notification into a frame. A header byte holds the total frame count in its
 * high nibble and this frame's serial number in its low nibble. A length byte follows, then that
 * many payload bytes. Input of two bytes or fewer is logged and leaves the object unchanged.
 */
package com.calrovia.android.ble.core.protocol;

import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.serializer.link.Packet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 该数据单指最原始的蓝牙数据中包含的数据结构，每一个GATT都包含有完整的一个 DataFrame Object
 */
public class DataFrame extends Packet<DataFrame> {

    @Override
    public DataFrame fromBytes(byte[] bytes, int mtu) {
        if (bytes.length <= 2) {
            Logger.w("无法解析的包");
            return this;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byte packetCountAndPacketSn = buffer.get();
        frameLength = ByteUtils.toInt(buffer.get());
        // Example: a header byte of 0x35 gives totalFrame 3 and frameSerialNumber 5.
        totalFrame = (packetCountAndPacketSn & 0xff) >> 0x4 & 0xf;
        frameSerialNumber = packetCountAndPacketSn & 0xf;
        payload = new byte[frameLength];
        // The payload array is always sized from the length byte. It is filled only when the input
        // holds all of it, so a short input leaves it zero-filled.
        if (2 + frameLength <= bytes.length) {
            buffer.get(payload, 0, frameLength);
        }
        return this;
    }

    @Override
    public void wrapBytes(ByteBuffer buffer) {
    }

}
