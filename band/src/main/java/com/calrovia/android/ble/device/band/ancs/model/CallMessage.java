/*
 * Serializes a call notification into a byte frame. State 1 yields the contact name followed by a
 * checksum, and any other state yields a fixed four-byte end-call frame. Callers set state and
 * contact through the generated setters before calling serialize.
 */
package com.calrovia.android.ble.device.band.ancs.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import lombok.Setter;

/**
 * 这个类 是来电消息
 */
public class CallMessage implements ANCSMessage {


    public CallMessage() {

    }

    @Override
    public byte[] serialize() {
        ByteBuffer bf;
        if (1 != state) {
            // end call
            bf = ByteBuffer.allocate(1 + 1 + 1 + 1)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put((byte) 0x01)
                    .put((byte) 0x02).put((byte) 0x00)
                    .put((byte) 0x03);
        } else {
            // If the contact encodes to more than 33 bytes, the stored contact field itself is cut
            // to its first 11 characters, so the truncation persists for later calls.
            byte[] content = contact.getBytes();
            if (content.length > 33) {
                contact = contact.substring(0, 11);
                content = contact.getBytes();
            }
            bf = ByteBuffer.allocate(1 + 1 + 2 + content.length)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put((byte) 0x01)
                    .put((byte) 0x00)
                    .put(content);
            // Appends the sum of the signed bytes 01, 00 and the name as a big-endian short; for
            // "AB" that is 1+0+65+66=132, written as 00 84.
            bf.put(ByteBuffer.allocate(2).putShort((short) calBytesSum(bf)).array());
        }
        return bf.array();
    }

    private int calBytesSum(ByteBuffer bf) {
        bf.flip();
        int checkSum = 0;
        while (bf.hasRemaining()) {
            checkSum += bf.get();
        }
        // Restores the limit after flip so the checksum still fits, while the position stays just
        // after the data.
        bf.limit(bf.capacity());
        return checkSum;
    }

    @Setter
    private int state;
    @Setter
    private String contact;
}
