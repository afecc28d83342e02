/*
 * Parses a raw fat-scale packet. Byte 0 is split into high and low nibbles, byte 1 is the payload
 * length, and that many payload bytes follow. Input of two bytes or fewer is logged and leaves the
 * packet unchanged. wrapBytes writes nothing.
 */
package com.calrovia.android.ble.device.fatscale.internal;

import com.calrovia.android.ble.core.log.LogTag;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.packet.BasePacket;
import com.calrovia.android.ble.core.utils.HexUtils;
import com.calrovia.android.ble.core.utils.NumberUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FatScaleWeightPacket extends BasePacket<FatScaleWeightPacket> {

    @Override
    public FatScaleWeightPacket fromBytes(byte[] data, int startPosition) {
        if (data.length <= 2) {
            Logger.w(LogTag.BLE, "无法解析的包:" + HexUtils.byte2hex(data));
            return this;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte head = buffer.get();
        payloadLength = NumberUtils.toInt(buffer.get());
        highNibble = (head >> 4) & 0x0F;
        lowNibble = head & 0x0F;
        payload = new byte[payloadLength];
        // When the data is shorter than the declared length, payload stays a zero-filled array of
        // that length.
        if ((2 + payloadLength) <= data.length) {
            buffer.get(payload, 0, payloadLength);
        }
        return this;
    }

    public void wrapBytes(ByteBuffer buffer) {

    }
}
