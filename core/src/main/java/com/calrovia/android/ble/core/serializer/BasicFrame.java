/*
 * Default frame parser and mutable frame model that subclasses such as A5Frame override. A frame
 * has a 2-byte header, where byte 0 holds the frame count in its high nibble and the frame serial
 * in its low nibble and byte 1 holds the payload length, followed by the payload, stored as a hex
 * string. A header frame (serial 0) with a nonzero count also takes its first two payload bytes as
 * a big-endian packet command. A frame with count 0 and serial 0 is an acknowledgement and counts
 * as complete at once. verify strips and checks a trailing 4-byte CRC32 only when the frame count
 * is above 1.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.DataUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BasicFrame {

    /**
     * Bytes before the payload; frames no longer than this are rejected.
     */
    private static final int FRAME_HEADER_LENGTH = 2;
    /**
     * CRC size in bytes; doubled wherever it is compared with hex string lengths.
     */
    private static final int FRAME_CRC_LENGTH = 4;

    private byte categoryId;
    private String commandVersion;
    private String packetSerialNumber;
    private int frameSerialNumber;
    private int frameLength;
    /**
     * Payload as a hex string, two characters per byte; verify trims the CRC off it.
     */
    private String data;
    private String crc32Value;
    private short packetCommand;
    private boolean isVerified;
    private int frameCount;

    /**
     * dataType, contentData and port are not set by fromBytes or verify here; only their setters
     * fill them.
     */
    private int dataType;
    private byte[] contentData;
    private byte port;


    public BasicFrame fromBytes(byte[] data) throws IllegalArgumentException {
        // Too short to hold a header plus any payload, so the packet is logged and the frame is
        // returned with no fields set.
        if (data.length <= FRAME_HEADER_LENGTH) {
            Log.w(EventType.BLE, "无法解析的包:" + DataUtils.byte2hexString(data));
            return this;
        }
        // Example: byte 0 = 0x31 gives frame count 3 and serial 1; byte 1 = 0x05 gives a payload
        // length of 5. The 0xF masks remove sign extension from the signed byte.
        setFrameLength(data[1] & 0xFF);
        setFrameCount(data[0] >> 4 & 0xF);
        setFrameSerialNumber(data[0] & 0xF);
        // If the declared length runs past the bytes received, data stays unset rather than being
        // read short.
        if (FRAME_HEADER_LENGTH + getFrameLength() <= data.length) {
            if (getFrameSerialNumber() == 0 && getFrameCount() != 0) {
                byte[] commandBytes = new byte[2];
                System.arraycopy(data, FRAME_HEADER_LENGTH, commandBytes, 0, commandBytes.length);
                // The command is read from the start of the payload, so these two bytes also
                // remain at the front of data.
                setPacketCommand(ByteBuffer.wrap(commandBytes).order(ByteOrder.BIG_ENDIAN).getShort());
            }
            byte[] contentBytes = new byte[getFrameLength()];
            System.arraycopy(data, FRAME_HEADER_LENGTH, contentBytes, 0, contentBytes.length);
            setData(DataUtils.byte2hexString(contentBytes));
        }
        return this;
    }

    /**
     * An acknowledgement has both count and serial zero and carries no multi-frame sequence.
     */
    public boolean isAckPackage() {
        return frameCount == 0 && frameSerialNumber == 0;
    }

    /**
     * Complete when the caller's running count equals the declared frame count, or at once for an
     * acknowledgement.
     */
    public boolean isCompleted(int currentCount) {
        return currentCount == frameCount || isAckPackage();
    }

    public boolean isHeaderFrame() {
        return frameSerialNumber == 0;
    }

    public void verify() {
        // Starts verified, so frames with a count of 0 or 1 pass without any CRC check.
        setVerified(true);
        if (getFrameCount() > 1) {
            if (data == null || Math.min(data.length(), getFrameLength() * 2) < FRAME_CRC_LENGTH * 2) {
                setVerified(false);
                return;
            }
            // Example: frameLength 6 keeps 12 hex characters, 4 of data and 8 of CRC; data becomes
            // those 4 characters if the CRC32 matches.
            setData(data.substring(0, Math.min(data.length(), getFrameLength() * 2)));
            String tmp = getData();
            String crc = tmp.substring(tmp.length() - FRAME_CRC_LENGTH * 2);
            String sourceData = tmp.substring(0, tmp.length() - FRAME_CRC_LENGTH * 2);
            setCrc32Value(crc);
            setData(sourceData);
            String calculateResult = DataUtils.get_crc32_string(getData());
            setVerified(crc.equalsIgnoreCase(calculateResult));
        }
    }

    public byte getCategoryId() {
        return categoryId;
    }

    public String getCommandVersion() {
        return commandVersion;
    }

    public String getPacketSerialNumber() {
        return packetSerialNumber;
    }

    /**
     * Set only by A5Frame header parsing; the base parser leaves it at 0.
     */
    protected int totalPacketLength;

    public int getTotalPacketLength() {
        return totalPacketLength;
    }

    public int getFrameSerialNumber() {
        return frameSerialNumber;
    }

    public int getFrameLength() {
        return frameLength;
    }

    public String getData() {
        return data;
    }

    public String getCrc32Value() {
        return crc32Value;
    }

    public short getPacketCommand() {
        return packetCommand;
    }

    public boolean isVerified() {
        return isVerified;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getContentData() {
        return contentData;
    }

    public byte getPort() {
        return port;
    }

    public void setCategoryId(byte categoryId) {
        this.categoryId = categoryId;
    }

    public void setCommandVersion(String commandVersion) {
        this.commandVersion = commandVersion;
    }

    public void setPacketSerialNumber(String packetSerialNumber) {
        this.packetSerialNumber = packetSerialNumber;
    }

    public void setTotalPacketLength(int totalPacketLength) {
        this.totalPacketLength = totalPacketLength;
    }

    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    public void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setCrc32Value(String crc32Value) {
        this.crc32Value = crc32Value;
    }

    public void setPacketCommand(short packetCommand) {
        this.packetCommand = packetCommand;
    }

    public void setVerified(boolean verified) {
        isVerified = verified;
    }

    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setContentData(byte[] contentData) {
        this.contentData = contentData;
    }

    public void setPort(byte port) {
        this.port = port;
    }
}
