/*
 * Serializes a phone call notification. Any state other than 1 produces the fixed 4-byte packet 01
 * 02 00 03. State 1 produces a two-byte header, the contact's bytes in the default charset and a
 * 2-byte sum.
 */
package com.calrovia.android.ble.core.ancs.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CallMessage implements ANCSMessage {

    private int state;

    private String contact;

    @Override
    public byte[] serialize() {
        ByteBuffer bf;
        if (1 != this.state) {
            bf = ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN);
            bf.put((byte) 0x01);
            bf.put((byte) 0x02);
            bf.put((byte) 0x00);
            bf.put((byte) 0x03);
        } else {
            byte[] contentByte = contact.getBytes();
            // A contact longer than 33 bytes is cut to its first 11 characters. Under UTF-8, 11
            // CJK characters take 33 bytes.
            if (contentByte.length > 33) {
                contact = contact.substring(0, 11);
                contentByte = contact.getBytes();
            }
            // The buffer holds 2 header bytes, the contact bytes and 2 sum bytes.
            bf = ByteBuffer.allocate(4 + contentByte.length).order(ByteOrder.BIG_ENDIAN);
            bf.put((byte) 0x01);
            bf.put((byte) 0x00);
            bf.put(contentByte);
            bf.put(ByteBuffer.allocate(2).putShort((short) calBytesSum(bf)).array());
        }
        return bf.array();

    }

    /**
     * The method adds bytes as signed Java values (−128..127) from index 0 up to the position,
     * then restores the limit so the sum can be appended.
     */
    private int calBytesSum(ByteBuffer bf) {
        bf.flip();
        int sum = 0;
        while (bf.hasRemaining()) {
            sum += (bf.get());
        }
        bf.limit(bf.capacity());
        return sum;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
