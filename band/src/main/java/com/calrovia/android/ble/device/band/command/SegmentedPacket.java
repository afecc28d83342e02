/*
 * Parses one received segment of a command payload, filling the inherited frame fields in place
 * and returning this instance. A first segment, marked by the top header bit, sets the serial
 * number, total length, frame count and payload; any later segment sets only its index, payload
 * and length.
 */
package com.calrovia.android.ble.device.band.command;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.protocol.LLFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 手环，计步器的命令分段传输的payload数据
 */

public class SegmentedPacket extends LLFrame<SegmentedPacket> {


    /**
     * Set only when a first segment is parsed; later segments leave it unchanged.
     */
    private byte[] packetSerialNumber;


    @Override
    public SegmentedPacket fromBytes(byte[] data, int mtu) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte header = buffer.get();
        // 最高位为1表示首包，带包序号和总长度
        if(UnsignedBytes.toInt(header) >> 7 == 1){
            this.packetSerialNumber = new byte[]{header, buffer.get()};
            this.totalLength = UnsignedBytes.toInt(buffer.get());
            // Converts the 1-based index to 0-based, so an index byte of 1 becomes 0.
            this.frameSerialNumber = UnsignedBytes.toInt(buffer.get()) - 1;
            // Four bytes are already consumed: header, serial byte, length byte and index byte.
            this.payload = new byte[data.length - 4];
            buffer.get(this.payload);
            // First packet holds mtu-4 bytes, later ones mtu-1. With mtu 20 and length 40:
            // ceil(24/19)=2, +1 = 3; length 10 gives ceil(-0.32)=0, +1 = 1.
            this.totalFrame = (int)Math.ceil(((this.totalLength - (mtu-4)) / ((mtu - 1)*1.0))) + 1;
        }else{
            // Later packets carry only the 1-based index byte.
            this.frameSerialNumber = UnsignedBytes.toInt(header) - 1;
            this.payload = new byte[data.length -1];
            buffer.get(this.payload);
            // Only later segments set frameLength; a first segment leaves it unchanged.
            this.frameLength = this.payload.length;
        }
        buffer.clear();

        return this;
    }

    @Override
    public int getTotalLength() {
        return this.totalLength;
    }

    public void wrapBytes(ByteBuffer buffer) {

    }

    public byte[] getPacketSerialNumber() {
        return packetSerialNumber;
    }
}
