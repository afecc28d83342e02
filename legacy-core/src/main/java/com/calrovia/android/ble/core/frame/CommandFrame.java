/*
 * Builds outgoing command frames and splits incoming ones for the BLE link. wrapBytes lays out a
 * frame as the header byte 7, a length byte, the command value, the body bytes and a trailing
 * checksum byte. acceptPayloadFromDevice takes the first byte as the command and keeps the whole
 * array, command byte included, as payload.
 */
package com.calrovia.android.ble.core.frame;

import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.serializer.link.Response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandFrame extends Response<MedicineCommand> {

    @Override
    public void acceptPayloadFromDevice(byte[] bytes) {
        ByteBuffer demarshallingBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        this.command = MedicineCommand.fromCommand(ByteUtils.toInt(demarshallingBuffer.get()));
        this.payload = demarshallingBuffer.array();
        Logger.i("final data package: " + HexUtils.byte2hex(this.payload));
    }

    @Override
    public void wrapBytes(ByteBuffer sourceBuffer) {
        if (null != sourceBuffer) {
            sourceBuffer.position(0);
        }
        // Three header bytes plus one checksum byte surround the body, so a null body gives a
        // 4-byte frame with length byte 1.
        ByteBuffer buffer = ByteBuffer.allocate(null != sourceBuffer ? sourceBuffer.limit() + 4 : 4);
        buffer.put((byte) 7);
        buffer.put((byte) (null == sourceBuffer ? 1 : sourceBuffer.limit() + 1));
        buffer.put((byte) command.getCommandValue());
        if (null != sourceBuffer) {
            buffer.put(sourceBuffer.array());
        }
        int sum = 0;
        buffer.position(0);
        while (buffer.hasRemaining()) {
            int b = ByteUtils.toInt(buffer.get());
            sum += b;
        }
        // Two's complement of the byte sum, taken while the last byte is still 0, so the frame
        // sums to 0 mod 256; for 07 01 05 00 the sum 13 gives 0xF3.
        int checksum = (~sum + 1) & 0xff;

        buffer.position(buffer.limit() - 1);
        buffer.put((byte) checksum);
        this.payload = buffer.array();
        totalFrame = 1;
    }
}
