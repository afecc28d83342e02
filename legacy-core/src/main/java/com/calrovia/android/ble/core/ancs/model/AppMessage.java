/*
 * An outgoing app notification with two wire forms, selected by isGetContent. The first form is a
 * summary packet with the app id, unread count, message id, a title of up to 32 bytes and a 2-byte
 * sum. The second form, used after the device requests content, is a sequence of 250-byte blocks
 * holding title (0x02) and content (0x03) entries trimmed to the requested lengths. Each instance
 * takes a new id from a static counter. The device echoes this id when it requests content or
 * reports a result, and ANCSCommand sets the flags, lengths and retry counter.
 */
package com.calrovia.android.ble.core.ancs.model;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppMessage implements ANCSMessage {

    /**
     * The counter is shared by all instances and incremented before use, so ids start at 1.
     */
    private static int autoId = 0;
    private int id;
    private MessageType messageType;
    private String title;
    private String content;
    private int unreadCount;
    /**
     * A value of -1 means the device has not asked for the field, and createBlocks then leaves it
     * out.
     */
    private int titleLength = -1;
    private int contentLength = -1;
    private boolean isGetContent = false;
    private boolean writeSuccess = false;
    private int resendCount;

    public AppMessage() {
        this.id = ++autoId;
    }

    @Override
    public byte[] serialize() {
        ByteBuffer bf;
        if (!isGetContent) {
            byte[] targetTitle = StringUtils.trimWithByteLen(title, 32).getBytes();
            // The 13 bytes are an 11-byte header (type, zero, 2-byte app id, count, 4-byte id,
            // 2-byte title length) plus a 2-byte sum. For example, a 5-byte title gives an 18-byte
            // packet.
            bf = ByteBuffer.allocate(13 + targetTitle.length).order(ByteOrder.BIG_ENDIAN)
                    .put((byte) 0x04).put((byte) 0).putShort((short) messageType.getAppId()).put((byte) unreadCount)
                    .putInt(id)
                    .putShort((short) targetTitle.length).put(targetTitle);
            // calBytesSum leaves the position at the end of the written data, so the sum is
            // appended right after the title.
            bf.put(ByteBuffer.allocate(2).putShort((short) calBytesSum(bf)).array());
        } else {
            bf = createBlocks();
            bf.flip();
        }
        // In block mode this returns the whole backing array, in which each block occupies a full
        // 250 bytes.
        return bf.array();

    }

    private ByteBuffer createBlocks() {
        byte[] titleBytes = null;
        String msgContent = this.content;
        String title = this.title;

        if (this.titleLength != -1) {
            titleBytes = StringUtils.trimWithByteLen(title, this.titleLength).getBytes();
            // A requested field that trims to nothing is sent as a single space, so its entry is
            // still emitted.
            if (titleBytes.length == 0) {
                titleBytes = " ".getBytes();
            }
        }
        byte[] contentBytes = null;
        if (this.contentLength != -1) {
            contentBytes = StringUtils.trimWithByteLen(msgContent, this.contentLength).getBytes();
            if (contentBytes == null || contentBytes.length == 0) {
                contentBytes = " ".getBytes();
            }
        }
        List<ByteBuffer> blocks = new ArrayList<>();
        createBlocks((byte) 0x02, titleBytes, blocks);
        createBlocks((byte) 0x03, contentBytes, blocks);


        // Each block is copied as its entire 250-byte array, so block k starts at offset 250 × (k
        // − 1).
        ByteBuffer bf = ByteBuffer.allocate(blocks.size() * 250);
        Stream.of(blocks).forEach(block -> {
            // The block's sum covers bytes 0 up to the current write position and is appended
            // right after the data.
            block.putShort((short) calBytesSum(block));
            block.flip();
            bf.put(block.array());
        });
        bf.flip();
        return bf;
    }

    private void createBlocks(byte command, byte[] data, List<ByteBuffer> blocks) {
        if (data == null) {
            return;
        }
        int writeIndex = 0;
        while (writeIndex < data.length) {
            ByteBuffer lastBf = null;
            if (!blocks.isEmpty()) {
                lastBf = blocks.get(blocks.size() - 1);
            }
            ByteBuffer bf;
            // The last block is reused while an entry header and a data byte still fit below 248.
            if (lastBf != null && lastBf.position() <= 244) {
                bf = lastBf;
            } else {
                // A new block's header is 0xC1, 0x04, the 4-byte id, a total-block count at byte 6
                // and this block's 1-based number at byte 7.
                bf = ByteBuffer.allocate(250);
                bf.put((byte) 0xC1);
                bf.put((byte) 0x04);
                bf.putInt(id);
                bf.position(bf.position() + 1);
                blocks.add(bf);
                bf.put((byte) blocks.size());
            }
            // The length field always holds the full data length, even when the data is split
            // across blocks.
            bf.put(command).putShort((short) data.length);
            // Data stops at byte 248, leaving room for the 2-byte sum. For example, a 300-byte
            // title puts 237 bytes in block 1 (starting after position 11) and 63 bytes in block
            // 2.
            int writeSize = Math.min((248 - bf.position()), data.length - writeIndex);
            bf.put(Arrays.copyOfRange(data, writeIndex, writeIndex + writeSize));
            writeIndex = writeIndex + writeSize;
            // Byte 6 of every block is rewritten with the current block count, so earlier blocks
            // know the final total.
            Stream.of(blocks).forEach(block -> {
                int position = block.position();
                block.position(6);
                block.put((byte) blocks.size());
                block.position(position);
            });
        }

    }

    /**
     * The method adds bytes 0..position−1 as unsigned values. It then restores the limit to
     * capacity, which leaves the position unchanged so the caller can keep writing.
     */
    private int calBytesSum(ByteBuffer bf) {
        bf.flip();
        int sum = 0;
        while (bf.hasRemaining()) {
            sum += (bf.get() & 0xff);
        }
        bf.limit(bf.capacity());
        return sum;
    }

    public int getId() {
        return id;
    }

    public int getResendCount() {
        return resendCount;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setGetContent(boolean isGetContent) {
        this.isGetContent = isGetContent;
    }

    public void setWriteSuccess(boolean writeSuccess) {
        this.writeSuccess = writeSuccess;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

}
