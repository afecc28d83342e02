/*
 * Builds outgoing frames for the meter and unpacks received ones. wrapBytes must run after
 * setCommand, because it reads the id and value from the set command. acceptPayloadFromDevice
 * expects the id and value bytes in front of the body, which is the form PacketParser produces.
 */
package com.calrovia.android.ble.device.bloodsugar.protocol;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandPacket extends TLFrame<BloodSugarCommand> {
    private boolean ancsMessage;
    private static short sequenceCounter = 0;
    private boolean file;



    public void acceptPayloadFromDevice(byte[] payload) {
        ByteBuffer data = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
        // Input shorter than two bytes throws BufferUnderflowException. For example, [0x77, 0xAA,
        // ...] maps to SN_READ_RES, and the remaining bytes become the payload.
        byte commandHigh = data.get();
        byte commandLow = data.get();
        com.calrovia.android.ble.device.bloodsugar.protocol.BloodSugarCommand command = com.calrovia.android.ble.device.bloodsugar.protocol.BloodSugarCommand.fromCommand(UnsignedBytes.toInt(commandHigh), UnsignedBytes.toInt(commandLow));
        this.command = command;
        Log.i(EventType.NOR, "command: " + command);
        this.payload = new byte[payload.length - 2];
        data.get(this.payload);
        Log.i(EventType.BLE, mac, "final data package: " + DataUtils.byte2hex(this.payload));
    }

    @Override
    public void process(Peripheral deviceAggregate) {
        super.process(deviceAggregate);
    }

    public void wrapBytes(ByteBuffer byteBuffer) {
        // A null buffer means an empty body. array() takes the whole backing array, so the buffer
        // must be sized exactly to its content.
        byte[] payload = byteBuffer != null ? byteBuffer.array(): new byte[0];
        // The 8-byte header is the 4-byte constant, id, value and a 2-byte big-endian body length.
        ByteBuffer bufferData = ByteBuffer.allocate(payload.length + 8);
        bufferData.putInt(17826080);
        bufferData.put((byte) this.getBasicCommand().getCommandId());
        bufferData.put((byte) this.getBasicCommand().getCommandValue());
        bufferData.putShort( (short)payload.length);
        bufferData.put(payload);
        byte[] data = bufferData.array();
        // The checksum covers the header and body but not the 0x7B and 0x7D delimiters.
        int crc16 = DataUtils.crc16To32Bit(data);


        // frame layout: 0x7B, header and payload, checksum, 0x7D
        ByteBuffer buffer = ByteBuffer.allocate(data.length + 6);
        buffer.put((byte) 0x7B);
        buffer.put(data);
        buffer.putInt(crc16);
        buffer.put((byte) 0x7D);

        // The frame is the body length plus 14 bytes, for example 20 for the 6-byte clock body;
        // PacketWriter reads the body length from frame bytes 7 and 8.
        this.payload = buffer.array();
        totalLength = this.payload.length;
        isAckFrame = false;
        Log.e(EventType.BLE, "total" + totalLength);
    }


    public boolean isANCSMessage() {
        return ancsMessage;
    }

    public void setANCSMessage(boolean ancsMessage) {
        this.ancsMessage = ancsMessage;
    }

    public void setFile(boolean file) {
        this.file = file;
    }

    public boolean isFile() {
        return file;
    }
}
