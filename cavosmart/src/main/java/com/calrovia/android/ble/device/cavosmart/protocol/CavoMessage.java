/*
 * Builds and parses the application-level CavoSmart message. wrapBytes puts outgoing parameters
 * inside a 5-byte command header and an 8-byte packet header, which CavoLayer then splits into
 * frames. acceptPayloadFromDevice strips the command header from an incoming packet and resolves
 * its CavoCommand.
 */
package com.calrovia.android.ble.device.cavosmart.protocol;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CavoMessage extends TLFrame<CavoCommand> {
    private boolean ancsMessage;
    private boolean file;
    private static short serialCounter = 0;

    @Override
    public void acceptPayloadFromDevice(byte[] payloadFromDevice) {
        //去掉那5个特殊字节
        final ByteBuffer byteBuffer = ByteBuffer.wrap(payloadFromDevice).order(ByteOrder.BIG_ENDIAN);
        // Byte 0 is the command id and byte 2 the command value, in the order wrapBytes writes
        // them; bytes 1, 3 and 4 are skipped.
        byte targetId = byteBuffer.get();
        byteBuffer.get();
        byte packageType = byteBuffer.get();
        byteBuffer.get();
        byteBuffer.get();

        // Both bytes are read unsigned, so they compare correctly with the enum's non-negative int
        // values.
        command = CavoCommand.fromCommand(UnsignedBytes.toInt(targetId), UnsignedBytes.toInt(packageType));
        Log.i(EventType.NOR, "command: " + command);
        payload = new byte[payloadFromDevice.length - 5];
        byteBuffer.get(payload);
        Log.i(EventType.BLE, mac, "final data package: " + DataUtils.byte2hex(payload));
    }

    @Override
    public void process(Peripheral device) {
        super.process(device);
    }

    @Override
    public void wrapBytes(ByteBuffer byteBuffer) {
        final byte[] params;
        if (null != byteBuffer) {
            params = byteBuffer.array();
        } else {
            params = new byte[]{};
        }
        // Inner header: id, a zero byte, value, then the parameter length as a big-endian short.
        // Four parameter bytes give 9 bytes here and 17 in the final payload.
        ByteBuffer paramBuffer = ByteBuffer.allocate(params.length + 5)
                .put((byte) getBasicCommand().getCommandId())
                .put((byte) 0)
                .put((byte) getBasicCommand().getCommandValue())
                .putShort((short) params.length)
                .put(params);
        final byte[] finalParams = paramBuffer.array();
        // The CRC covers only the inner header and the parameters, not the outer header it is
        // written into.
        final short crc16 = DataUtils.crc16FromTable(finalParams);
        // serialCounter is static, so serial numbers rise across all messages and devices, and the
        // short wraps from 32767 to -32768.
        ByteBuffer msgBuffer = ByteBuffer
                .allocate(finalParams.length + 8)
                .put((byte) 0xAB)
                .put((byte) 0)
                .putShort((short) finalParams.length)
                .putShort(crc16)
                .putShort(serialCounter++)
                .put(finalParams)
                ;

        payload = msgBuffer.array();
        totalLength = payload.length;
        Log.e(EventType.BLE, "total" + totalLength);
    }

    public boolean isANCSMessage() {
        return ancsMessage;
    }

    public void setANCSMessage(boolean ANCSMessage) {
        this.ancsMessage = ANCSMessage;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public boolean isFile() {
        return file;
    }
}
