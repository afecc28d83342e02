/*
 * Serializes a notification into the byte frames sent to the band, choosing the layout by
 * contentOnly. The short layout is a single frame holding the app id, unread count, id and title.
 * In the extended layout, appendSegments splits the title and content into packets of at most 250
 * bytes, and buildExtendedBuffer adds a checksum to each packet and joins them. checksum leaves
 * the buffer's position just after the summed bytes, which is what lets each checksum be appended
 * right after the data. The setters fill the fields before serialize is called.
 */
package com.calrovia.android.ble.device.band.ancs.model;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 消息对象
 */
public class AppMessage implements Packet {

    /**
     * Shared by all instances; the constructor pre-increments it, so the first message created
     * gets id 1.
     */
    private static int nextId = 0;

    /** 消息编号 */
    private int messageId;
    /** 消息类型 */
    private MessageType messageType;
    /** 消息标题 */
    private String title;
    /** 消息内容 */
    private String content;
    /** 未读消息数 */
    private int unreadCount;
    /** 消息标题分段长度 */
    private int titleLength = -1;
    /** 消息内容分段长度 */
    private int contentLength = -1;
    /** 消息体是否只包含内容段 */
    private boolean contentOnly = false;
    /** 数据是否写入成功 */
    private boolean writeSuccess = false;
    /** 发送次数 */
    private int resendCount;

    public AppMessage() {
        messageId = ++nextId;
    }

    /**
     * 消息序列化
     *
     * @return 序列化字节流
     */
    @Override
    public byte[] serialize() {
        ByteBuffer buffer;
        // 不是消息体只包含内容段，构建普通消息
        if (!contentOnly) {
            byte[] titleBytes = StringUtils.trimWithByteLen(title, 32).getBytes();
            // The 11 header bytes plus a 2-byte checksum give 13, so a 20-byte title needs 33
            // bytes. unreadCount is cast to one byte, so 300 is sent as 44.
            buffer = ByteBuffer.allocate(13 + titleBytes.length).order(ByteOrder.BIG_ENDIAN);
            buffer.put((byte) 0x04)     // Command ID
                    .put((byte) 0x00)   // Flag
                    .putShort((short) messageType.getAppId())   // App ID
                    .put((byte) unreadCount)    // 未读数
                    .putInt(messageId)      // 消息 ID
                    .putShort((short) titleBytes.length)    // 消息标题长度
                    .put(titleBytes);

            // The checksum fills the last two bytes, big-endian and cut to 16 bits: a sum of
            // 0x11234 is written as 12 34.
            buffer.put(ByteBuffer.allocate(2).putShort((short) checksum(buffer)).array());
        } else {// 消息体只包含内容段，构建扩展消息
            buffer = buildExtendedBuffer();
            buffer.flip();
        }
        return buffer.array();
    }

    /**
     * 构建扩展消息
     *
     * @return 扩展消息的字节流
     */
    private ByteBuffer buildExtendedBuffer() {

        String content = this.content;
        String title = this.title;

        byte[] titleBytes = null;
        // A length of -1 leaves the array null, so no segment of this type is sent. An empty
        // result becomes one space so the segment still appears.
        if (titleLength != -1) {
            titleBytes = StringUtils.trimWithByteLen(title, titleLength).getBytes();
            if (titleBytes.length == 0) {
                titleBytes = " ".getBytes();
            }
        }

        byte[] contentBytes = null;
        if (contentLength != -1) {
            contentBytes = StringUtils.trimWithByteLen(content, contentLength).getBytes();
            if (contentBytes == null || contentBytes.length == 0) {
                contentBytes = " ".getBytes();
            }
        }

        List<ByteBuffer> packets = new ArrayList<>();

        // The title (type 2) is written before the content (type 3), and the content continues in
        // the packet where the title ended.
        appendSegments(packets, (byte) 2, titleBytes);
        appendSegments(packets, (byte) 3, contentBytes);

        // Each packet holds at most 250 bytes and gains one trailing byte when copied, hence 251
        // bytes per packet.
        ByteBuffer newBuffer = ByteBuffer.allocate(packets.size() * 250 + packets.size());

        Stream.of(packets)
                .forEach((packet) -> {
                    packet.putShort((short) checksum(packet));
                    packet.flip();
                    // The copy is one byte longer than the packet, so each packet is followed by a
                    // zero byte in the output.
                    byte[] packetBytes = new byte[packet.limit() + 1];
                    packet.get(packetBytes, 0, packetBytes.length - 1);
                    newBuffer.put(packetBytes);
                });
        newBuffer.flip();

        byte[] joined = new byte[newBuffer.limit()];
        newBuffer.get(joined, 0, joined.length);

        return ByteBuffer.wrap(joined);
    }

    /**
     * 按Segment长度，将Message拆分成若干个包
     *
     * @param packets  容器
     * @param type     Message类型
     * @param messages Message内容
     */
    private void appendSegments(List<ByteBuffer> packets, byte type, byte[] messages) {
        if (messages == null) {
            return;
        }

        int offset = 0;
        // Each pass writes one chunk. A message that does not fit continues in a new packet under
        // a repeated segment header.
        while (offset < messages.length) {
            ByteBuffer lastPacket = null;
            if (!packets.isEmpty()) {
                lastPacket = packets.get(packets.size() - 1);
            }

            // The packet header is 0xC1, 0x04, the 4-byte id, byte 6 for the packet total and byte
            // 7 for the 1-based packet number. A new packet starts past 244 because position 245
            // plus the 3-byte segment header reaches 248, leaving no room for data.
            if (lastPacket == null || lastPacket.position() > 244) {
                lastPacket = ByteBuffer.allocate(250);
                lastPacket.put((byte) 0xC1)     // Command ID
                        .put((byte) 0x04)
                        .putInt(messageId)      // 消息 ID
                        .position(lastPacket.position() + 1);
                packets.add(lastPacket);
                lastPacket.put((byte) packets.size());
            }

            // The length field holds the whole message length, not the length of this chunk.
            lastPacket.put(type)        // Segment Type
                    .putShort((short) messages.length);     //Segment Length

            // Data stops at 248 so the 2-byte checksum still fits in 250. For example, 300 content
            // bytes on their own put 237 bytes in packet 1 and 63 in packet 2.
            int writeLength = 248 - lastPacket.position();
            writeLength = Math.min(writeLength, messages.length - offset);

            lastPacket.put(Arrays.copyOfRange(messages, offset, offset + writeLength));
            offset += writeLength;

            ByteBuffer finalLastPacket = lastPacket;
            // Rewrites byte 6 of every packet with the current count and restores each position,
            // so all packets end up carrying the final total.
            Stream.of(packets)
                    .forEach((packet) -> {
                        int p = packet.position();
                        packet.position(6);
                        packet.put((byte) packets.size());
                        packet.position(p);
                    });
        }
    }

    /**
     * 校验和
     *
     * @param buffer 要进行校验和的字节流
     * @return 字节流校验和的结果
     */
    private int checksum(ByteBuffer buffer) {
        int sum = 0;
        // flip limits reading to the written bytes. Afterwards the position sits just after them
        // and the limit is back at capacity, so callers can append.
        buffer.flip();
        while (buffer.hasRemaining()) {
            // Bytes are summed unsigned, so 0xC1 adds 193.
            sum += buffer.get() & 0xff;
        }
        buffer.limit(buffer.capacity());
        return sum;
    }

    public int getId() {
        return messageId;
    }

    public int getResendCount() {
        return resendCount;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    @Override
    public String toString() {
        return "AppMessage{" +
                "id=" + messageId +
                ", messageType=" + messageType +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                ", unreadCount=" + unreadCount +
                '}';
    }

    public void setId(int id) {
        this.messageId = id;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public void setTitleLength(int titleLength) {
        this.titleLength = titleLength;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    /**
     * True selects the extended segmented layout in serialize.
     */
    public void setGetContent(boolean contentOnly) {
        this.contentOnly = contentOnly;
    }

    public void setWriteSuccess(boolean writeSuccess) {
        this.writeSuccess = writeSuccess;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }
}
