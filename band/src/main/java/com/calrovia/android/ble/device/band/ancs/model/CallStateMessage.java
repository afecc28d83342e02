/*
 * Builds the call-state frame sent to the band. A ringing state gives command 0x01, status 0x00,
 * the contact name bytes and a 2-byte checksum. Any other state gives the fixed frame 01 02 00 03.
 * contact is only read when the state is ringing.
 */
package com.calrovia.android.ble.device.band.ancs.model;

import android.telephony.TelephonyManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 通话状态消息
 */

public class CallStateMessage implements Packet {

    /** 通话状态 */
    private int state;
    /** 通讯联系人 */
    private String contact;

    /**
     * 序列化 CallStateMessage 对象成字节流
     *
     * @return 序列化之后的字节流
     */
    @Override
    public byte[] serialize() {
        ByteBuffer buffer;
        // 状态为 1 时附带联系人名
        if (TelephonyManager.CALL_STATE_RINGING == state) {
            byte[] contactBytes = contact.getBytes();
            // Names longer than 33 bytes are cut to their first 11 characters, which in UTF-8,
            // Android's default charset, is at most 33 bytes.
            if (contactBytes.length > 33) {
                contact = contact.substring(0, 11);
                contactBytes = contact.getBytes();
            }
            buffer = ByteBuffer.allocate(1 + 1 + contactBytes.length + 2).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 0x01)     // Command Id
                    .put((byte) 0x00)   // 通话状态
                    .put(contactBytes);     // 通话人名
            buffer.put(ByteBuffer.allocate(2).putShort((short) checksum(buffer)).array());
        } else {
            buffer = ByteBuffer.allocate(1 + 1 + 1 + 1).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 0x01)     // Command Id
                    .put((byte) 0x02)   // 通话状态
                    .put((byte) 0x00)
                    .put((byte) 0x03);
        }
        return buffer.array();
    }

    /**
     * 校验和
     *
     * @param buffer 要进行校验和的字节流
     * @return 字节流校验和的结果
     */
    private int checksum(ByteBuffer buffer) {
        int sum = 0;
        buffer.flip();
        while (buffer.hasRemaining()) {
            // Bytes are added as signed values, unlike in AppMessage, so a byte 0xE4 subtracts 28.
            sum += buffer.get();
        }
        buffer.limit(buffer.capacity());
        return sum;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }
}
