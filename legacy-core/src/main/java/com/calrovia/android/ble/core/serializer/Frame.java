/*
 * Parses one BLE notification chunk into frame fields and, for multi-frame packets, splits off and
 * checks a CRC-32. fromBytes reads a two-byte header, where byte 0 packs frame count and serial
 * number and byte 1 gives the payload length, and stores the payload as hex text in data; verify
 * then works on that hex text. isAckPackage, isHeaderFrame and isCompleted classify frames from
 * the header values, so fromBytes must run first. Other fields are only set and read through the
 * accessors.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Frame {

    /**
     * The header is byte 0, holding the count and serial nibbles, plus byte 1, holding the payload
     * length; the payload starts at offset 2.
     */
    private static final int FRAME_HEADER_LENGTH = 2;
    private static final int FRAME_CRC_LENGTH = 4;

    private String commandVersion;
    private String packetSerialNumber;
    private int totalPacketLength;
    private int frameSerialNumber;
    private int frameLength;
    private String data;
    private String crc32Value;
    private short packetCommand;
    private boolean isVerified;
    private int frameCount;
    private int dataType;
    private byte[] contentData;
    private byte sid;
    private byte oid;

    public Frame fromBytes(byte[] cache) throws IllegalArgumentException {
        // Two bytes or fewer carry no payload, so the frame is returned unchanged with every field
        // left as it was.
        if (cache.length <= FRAME_HEADER_LENGTH){
            //无法解析的包，返回自身
            Log.w("无法解析的包");
            return this;
        }

            //长度信息
            this.setFrameLength(cache[1] & 0xff);

            //包数量
            this.setFrameCount(cache[0] >> 4 & 0xf);
            //包流水号
            this.setFrameSerialNumber(cache[0] & 0xf);

        // The header fields are already set at this point; the payload is read only if all the
        // length bytes arrived, otherwise data keeps its earlier value. The nibbles are masked
        // after the shift, so 0xA3 gives count 10 and serial 3.
        if (( FRAME_HEADER_LENGTH + this.getFrameLength()) <= cache.length) {

            // 第一包来设置 commandId
            if (this.getFrameSerialNumber() == 0 && this.getFrameCount()!=0) {
                // Runs for serial 0 with a nonzero count and needs two bytes after the header.
                // Example: header 0x20 0x05 gives count 2, serial 0 and length 5, and bytes 2 and
                // 3 become the big-endian command.
                byte[] packetCommand = new byte[2];
                System.arraycopy(cache, 2, packetCommand, 0, packetCommand.length);
                this.setPacketCommand(ByteBuffer.wrap(packetCommand).order(ByteOrder.BIG_ENDIAN).getShort());
            }

            byte[] contentData =new byte[this.getFrameLength()];
            // Copies from offset 2, so the command bytes of a first frame stay in the hex payload
            // too: length 5 yields ten hex characters.
            System.arraycopy(cache, FRAME_HEADER_LENGTH, contentData, 0, contentData.length);
                this.setData(DataUtils.byte2hexString(contentData));

        }
        return this;
    }

    public boolean isAckPackage() {
        // True only when header byte 0 is zero.
        return frameCount == 0 && frameSerialNumber == 0;
    }

    public boolean isCompleted(int resultCount) {
        // resultCount is compared to the count nibble; an ack frame counts as complete whatever
        // its value.
        return resultCount == frameCount || this.isAckPackage();
    }

    public boolean isHeaderFrame() {
        return frameSerialNumber == 0;
    }

    public void verify() {

        this.setVerified(true);

        // Single-frame packets stay verified without a CRC check and keep data as it is.
        if (this.getFrameCount() > 1) {
            // Trims to frameLength bytes at two hex chars each; data must be non-null with at
            // least eight chars. Example: length 10 and 24 chars gives 20 chars, the last 8 being
            // the CRC and the first 12 the payload.
            this.setData(data.substring(0, Math.min(data.length(), this.getFrameLength()*2)));

            String str = this.getData();
            String crc = str.substring(str.length() - 8);
            String data = str.substring(0, str.length() - 8);

            this.setCrc32Value(crc);

            this.setData(data);

            String calc = DataUtils.get_crc32_string(this.getData());

            // The hex comparison ignores case, so a CRC in upper or lower case matches.
            this.setVerified(crc.equalsIgnoreCase(calc));
        }
    }

    /**
     * @return the commandVersion
     */
    public String getCommandVersion() {
        return commandVersion;
    }

    /**
     * @return the packetSerialNumber
     */
    public String getPacketSerialNumber() {
        return packetSerialNumber;
    }

    /**
     * @return the totalPacketLength
     */
    public int getTotalPacketLength() {
        return totalPacketLength;
    }

    /**
     * @return the frameSerialNumber
     */
    public int getFrameSerialNumber() {
        return frameSerialNumber;
    }

    /**
     * @return the frameLength
     */
    public int getFrameLength() {
        return frameLength;
    }

    /**
     * @return the data
     */
    public String getData() {
        return data;
    }

    /**
     * @return the crc32Value
     */
    public String getCrc32Value() {
        return crc32Value;
    }

    /**
     * @return the packetCommand
     */
    public short getPacketCommand() {
        return packetCommand;
    }

    /**
     * @return the isVerified
     */
    public boolean isVerified() {
        return isVerified;
    }

    /**
     * @return the frameCount
     */
    public int getFrameCount() {
        return frameCount;
    }

    public int getDataType() {
        return dataType;
    }

    public byte[] getContentData() {
        return contentData;
    }

    public byte getSid() {
        return sid;
    }

    public byte getOid() {
        return oid;
    }

    /**
     * @param commandVersion the commandVersion to set
     */
    public void setCommandVersion(String commandVersion) {
        this.commandVersion = commandVersion;
    }

    /**
     * @param packetSerialNumber the packetSerialNumber to set
     */
    public void setPacketSerialNumber(String packetSerialNumber) {
        this.packetSerialNumber = packetSerialNumber;
    }

    /**
     * @param totalPacketLength the totalPacketLength to set
     */
    public void setTotalPacketLength(int totalPacketLength) {
        this.totalPacketLength = totalPacketLength;
    }

    /**
     * @param frameSerialNumber the frameSerialNumber to set
     */
    public void setFrameSerialNumber(int frameSerialNumber) {
        this.frameSerialNumber = frameSerialNumber;
    }

    /**
     * @param frameLength the frameLength to set
     */
    public void setFrameLength(int frameLength) {
        this.frameLength = frameLength;
    }

    /**
     * @param data the data to set
     */
    public void setData(String data) {
        this.data = data;
    }

    /**
     * @param crc32Value the crc32Value to set
     */
    public void setCrc32Value(String crc32Value) {
        this.crc32Value = crc32Value;
    }

    /**
     * @param packetCommand the packetCommand to set
     */
    public void setPacketCommand(short packetCommand) {
        this.packetCommand = packetCommand;
    }

    /**
     * @param isVerified the isVerified to set
     */
    public void setVerified(boolean isVerified) {
        this.isVerified = isVerified;
    }

    /**
     * @param frameCount the frameCount to set
     */
    public void setFrameCount(int frameCount) {
        this.frameCount = frameCount;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setContentData(byte[] contentData) {
        this.contentData = contentData;
    }

    public void setSid(byte sid) {
        this.sid = sid;
    }

    public void setOid(byte oid) {
        this.oid = oid;
    }
}
