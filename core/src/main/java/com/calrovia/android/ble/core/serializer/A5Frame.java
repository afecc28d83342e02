/*
 * Parses one BLE notification as an A5-protocol frame and checks its CRC32. A first byte with the
 * top bit set marks a header frame carrying packet metadata; any other first byte starts a
 * continuation frame holding only a serial number and payload. Completion compares the received
 * count with the frame count worked out from the header's total length.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Shorts;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A5Frame extends BasicFrame {

    @Override
    public boolean isHeaderFrame() {
        return super.isHeaderFrame();
    }

    @Override
    public boolean isCompleted(int currentCount) {
        return currentCount == getFrameCount();
    }

    @Override
    public BasicFrame fromBytes(byte[] data) throws IllegalArgumentException {
        ByteBuffer bf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byte firstByte = bf.get();
        // Header layout, read big-endian: bytes 0-1 packet serial as hex, byte 2 total packet
        // length, byte 3 one-based frame serial (stored zero-based), bytes 4-5 command version,
        // byte 6 command.
        if ((firstByte & 0x80) == 0x80) {
            setPacketSerialNumber(DataUtils.byte2hexString(new byte[]{firstByte, bf.get()}));
            setTotalPacketLength(UnsignedBytes.toInt(bf.get()));
            setFrameSerialNumber(UnsignedBytes.toInt(bf.get()) - 1);
            // Counts the header frame plus one frame per started block of 19 bytes beyond 16:
            // total 16 gives ceil(0/19)+1 = 1, total 54 gives 2+1 = 3, total 55 gives 3+1 = 4.
            setFrameCount((int) Math.ceil(((double) (getTotalPacketLength() - 16) / 19D)) + 1);
            setFrameLength(getTotalPacketLength());
            setCommandVersion(DataUtils.byte2hexString(Shorts.toByteArray(bf.getShort())));
            setPacketCommand((short) UnsignedBytes.toInt(bf.get()));
            // After 7 bytes are read the position is 7, so copying from position 4 keeps the
            // version and command bytes in data; a 20-byte frame yields 16 bytes.
            byte[] resideBytes = new byte[data.length - bf.position() + 3];
            System.arraycopy(data, bf.position() - 3, resideBytes, 0, resideBytes.length);
            setData(DataUtils.byte2hexString(resideBytes));
        } else {
            // Continuation frames carry a one-based serial in byte 0; everything after it is
            // payload, and its length becomes the frame length.
            setFrameSerialNumber(UnsignedBytes.toInt(firstByte) - 1);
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
        // Data is hex, two characters per byte; fewer than 8 usable characters cannot hold the
        // 4-byte CRC, so the frame is marked unverified.
        if (getData() == null || Math.min(getData().length(), getFrameLength() * 2) < 8) {
            setVerified(false);
            return;
        }
        // Trims data to frameLength bytes, then takes the last 8 hex characters as the CRC and
        // compares them case-insensitively with the CRC32 of what remains; data keeps only the
        // part before the CRC.
        setData(getData().substring(0, Math.min(getData().length(), getFrameLength() * 2)));
        String tmp = getData();
        String crc = tmp.substring(tmp.length() - 8);
        String sourceData = tmp.substring(0, tmp.length() - 8);
        setCrc32Value(crc);
        setData(sourceData);
        String calculateResult = DataUtils.get_crc32_string(getData());
        setVerified(crc.equalsIgnoreCase(calculateResult));
    }


}
