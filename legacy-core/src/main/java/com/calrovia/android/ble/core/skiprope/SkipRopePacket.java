/*
 * Frames an outgoing body with a header and byte sum in wrapBytes, and in acceptPayloadFromDevice
 * takes a received body, reading the command from its first byte.
 */
package com.calrovia.android.ble.core.skiprope;

import com.calrovia.android.ble.core.utils.ByteUtils;
import com.calrovia.android.ble.core.utils.HexUtils;
import com.calrovia.android.ble.core.utils.Logger;
import com.calrovia.android.ble.core.serializer.link.Response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SkipRopePacket extends Response<SkipRopeCommand> {

    @Override
    public void acceptPayloadFromDevice(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The payload keeps the whole array, command byte included, because ByteBuffer.wrap shares
        // the array it wraps.
        this.command = SkipRopeCommand.fromCommand(ByteUtils.toInt(buffer.get()));
        this.payload = buffer.array();
        Logger.i("final data package: " + HexUtils.byte2hex(this.payload));
    }

    @Override
    public void wrapBytes(ByteBuffer buffer) {
        // Rewinds first so the sum covers position 0 to limit even if the caller left the position
        // at the end, e.g. body 02 05 sums to 7 and becomes FC A0 07 00 02 05.
        buffer.position(0);
        int crc = 0;
        while (buffer.hasRemaining()) {
            crc += ByteUtils.toInt(buffer.get());
        }
        this.payload = ByteBuffer.allocate(buffer.limit() + 4).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) 0xFC).put((byte) 0xA0).putShort((short) (crc & 0xFFFF))
                .put(buffer.array())
                .array();
        this.totalFrame = 1;
    }
}
