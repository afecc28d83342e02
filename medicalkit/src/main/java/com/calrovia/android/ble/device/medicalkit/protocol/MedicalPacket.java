/*
 * Builds outgoing command packets as header, length, command, data and checksum. For incoming data
 * it reads the command byte and keeps the whole received array as the payload, so index 0 stays
 * the command.
 */
package com.calrovia.android.ble.device.medicalkit.protocol;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MedicalPacket extends TLFrame<MedicalCommand> {



    @Override
    public void acceptPayloadFromDevice(byte[] data) {
       ByteBuffer buffer =ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
       this.command= MedicalCommand.fromCommand(UnsignedBytes.toInt(buffer.get()));
       // Because the payload keeps the command byte, actions read the first data byte at index 1.
       this.payload=buffer.array();
        Log.i(EventType.BLE,this.mac, "final data package: " + DataUtils.byte2hex(this.payload));
    }

    @Override
    public void wrapBytes(ByteBuffer payload) {

        if(payload!=null){
            payload.position(0);
        }
        // Size comes from limit, not position, so a buffer filled by put without flip still counts
        // in full. The four extra bytes hold header, length, command and checksum.
        ByteBuffer data = ByteBuffer.allocate(4 + (payload != null ? payload.limit() : 0));
        data.put((byte) 0x07);
        // The length byte counts the command byte plus the data.
        data.put((byte) (payload == null ? 1 : payload.limit() + 1));
        data.put((byte) command.getCommandValue());
        if(payload!=null){
            data.put(payload.array());
        }
        // last byte: two's complement of the sum of all bytes
        data.position(0);
        int sum = 0;
        while (data.hasRemaining()) {
            sum += UnsignedBytes.toInt(data.get());
        }
        // Makes all bytes sum to 0 modulo 256. For example, 07 01 03 sums to 11 and gets 0xF5.
        int code = (~sum + 1) & 0xFF;
        data.position(data.limit() - 1);
        data.put((byte) code);
        this.payload=data.array();
        // One frame, which MedicalLayer.writeValue uses as its loop count.
        this.totalFrame=1;

    }




}
