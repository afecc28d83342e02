/*
 * Parses one received packet, already joined by PacketWriter, into the id and value bytes followed
 * by the rest of the frame, and records the total length taken from its header.
 */
package com.calrovia.android.ble.device.bloodsugar.protocol;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.LLFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PacketParser extends LLFrame<PacketParser> {

    private byte[] packetSerialNumber;
    @Override
    public PacketParser fromBytes(byte[] bytes, int mtu) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        // a frame starting with 0x7B carries the package header
        if (buffer.get() == 0x7B) {
            this.packetSerialNumber = new byte[]{(byte) 0x7B};
            frameSerialNumber = 0;
            // skip the four header bytes
            buffer.getInt();
            byte commandId = buffer.get();
            byte commandValue = buffer.get();
            // The total is the body length plus 7, covering id, value, body and the 5 trailer
            // bytes; for example, a 3-byte body gives 10.
            int payloadLength = (buffer.getShort() & 0xFFFF) + 7;
            totalLength = payloadLength;
            // The copy keeps the 4-byte checksum and 0x7D and is capped by what is left in the
            // buffer, so short input yields fewer bytes instead of throwing.
            // PacketWriter.getTotalLength later subtracts those 5 trailer bytes.
            int contentLength = Math.max(0, Math.min(buffer.remaining(), payloadLength - 2));
            byte[] dataContent = new byte[contentLength];
            buffer.get(dataContent);
            ByteBuffer data = ByteBuffer.allocate(dataContent.length + 2);
            data.put(commandId);
            data.put(commandValue);
            data.put(dataContent);
            payload = data.array();
            // PacketWriter hands over the whole packet, joined from its notifications.
            totalFrame = 1;
            Log.i(EventType.BLE, "totalLength:" + totalLength);
            Log.i(EventType.BLE, "totalFrame:" + totalFrame);
        } else {
            // Frames that do not start with 0x7B are taken as raw data with no header.
            payload = bytes;
            frameLength = payload.length;
        }
        buffer.clear();
        return this;
    }

    public void wrapBytes(ByteBuffer buffer) {

    }

    @Override
    public int getTotalLength() {
        return totalLength;
    }

    public byte[] getPacketSerialNumber(){
        return this.packetSerialNumber;
    }

}
