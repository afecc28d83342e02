/*
 * Parses one BLE notification of the A5 protocol into a Frame and checks the CRC of a reassembled
 * packet. fromBytes fills either the header fields or just an index and payload. A5Serializer then
 * joins the data of all frames into the header frame, and verify must run only after that, so it
 * sees the whole packet.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Shorts;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A5Frame extends Frame {


    @Override
    public boolean isHeaderFrame() {
        return super.isHeaderFrame();
    }

    @Override
    public boolean isCompleted(int currentCount) {
        // A5Serializer passes the number of cached frames, so a packet completes once the count
        // derived from the header's total length is reached.
        return currentCount == getFrameCount();
    }



    @Override
    public Frame fromBytes(byte[] data) throws IllegalArgumentException {
        if (data == null || data.length == 0) {
            throw new IllegalArgumentException("empty frame");
        }
        ByteBuffer bf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte indexByte = bf.get();
        //Header frame: high bit of the first byte is set; serial number, total length, frame index, command version, command.
        if ((indexByte & 0x80) == 0x80) {
            if (data.length < 7) {
                throw new IllegalArgumentException("header frame too short: " + data.length);
            }
            // The first serial byte keeps its high bit, so when an ack reuses this serial number
            // its outgoing first frame is also recognised as a header.
            setPacketSerialNumber(DataUtils.byte2hexString(new byte[] {indexByte, bf.get()}));
            setTotalPacketLength(UnsignedBytes.toInt(bf.get()));
            // Wire indices are 1-based; subtracting one makes the header index 0, which matches
            // the zero-based keys used during reassembly.
            setFrameSerialNumber(UnsignedBytes.toInt(bf.get()) - 1);
            // The header carries 16 content bytes and each later frame 19. For example, a total
            // length of 35 gives ceil(19/19)+1 = 2 frames, and any length up to 16 gives 1.
            setFrameCount((int)Math.ceil((getTotalPacketLength() - 16) / 19.0) + 1);
            setFrameLength(getTotalPacketLength());
            setCommandVersion(DataUtils.byte2hexString(Shorts.toByteArray(bf.getShort())));
            setPacketCommand((short)UnsignedBytes.toInt(bf.get()));

            //读取余数据，包含crc校验 和data两部分.
            byte[] resideBytes = new byte[data.length - bf.position() + 3];
            // After the seven header bytes the position is 7, so copying starts at offset 4. The
            // command version and command therefore stay in the data, because the declared length
            // and the CRC both cover them.
            System.arraycopy(data, bf.position() - 3, resideBytes, 0, resideBytes.length);
            setData(DataUtils.byte2hexString(resideBytes));
        } else {
            //Next frame: frame index followed by payload.
            setFrameSerialNumber(UnsignedBytes.toInt(indexByte) - 1);
            byte[] resideBytes = new byte[data.length - bf.position()];
            System.arraycopy(data, bf.position(), resideBytes, 0, resideBytes.length);
            setFrameLength(resideBytes.length);
            setData(DataUtils.byte2hexString(resideBytes));
        }
        bf.clear();
        return this;
    }

    @Override
    public void verify() {
        // Keeps only total length × 2 hex characters and drops anything past the declared length.
        // For example, length 7 keeps 14 characters: the last 8 are the CRC and the first 6 are
        // the checked data.
        setData(getData().substring(0, Math.min(getData().length(), getFrameLength() * 2)));
        final String tmp = getData();
        if (tmp == null || tmp.length() < 8) {
            setVerified(false);
            return;
        }
        String crc = tmp.substring(tmp.length() - 8);
        String sourceData = tmp.substring(0, tmp.length() - 8);
        setCrc32Value(crc);
        setData(sourceData);
        String calculateResult = DataUtils.get_crc32_string(getData());
        setVerified(crc.equalsIgnoreCase(calculateResult));
    }

}
