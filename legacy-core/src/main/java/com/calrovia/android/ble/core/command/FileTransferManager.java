/*
 * Sends a file to the device over its file-transport characteristics and dispatches the device's
 * file-transfer notifications. The header goes first, split into small indexed packets. Data then
 * goes out block by block from currentOffset. Each block is followed by a 15-byte descriptor that
 * carries its size, a CRC and the next offset. An end packet is sent once the offset passes
 * fileLength. frameMax, fileLength and currentOffset must be set through the setters before
 * writeBinFile. reset clears them and the cached data buffer between transfers.
 */
package com.calrovia.android.ble.core.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.serializer.link.Packet;
import com.calrovia.android.ble.core.serializer.link.PacketHandler;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class FileTransferManager extends PacketHandler<TransferPacket, ReceivedPacket, PedometerDevice> {


    /**
     * Highest number of mtu-sized packets in one data block. With 0, writeBinFile sends an empty
     * block.
     */
    private int frameMax;
    private int startOffset = 0;
    private int currentOffset = 0;
    private int fileLength = 0;
    /**
     * Caches the wrapped file data. It is created lazily by writeBinFile and dropped by reset.
     */
    private ByteBuffer byteBuffer;

    public FileTransferManager(PedometerDevice device) {
        super(device);
    }


    /**
     * Returns every counter to zero and mtu to 20, and drops the cached file data so the next
     * transfer rereads it.
     */
    public void reset(){
        byteBuffer = null;
        clear();
        frameMax = 0;
        fileLength = 0;
        currentOffset = 0;
        startOffset = 0;
        mtu = 20;
    }

    /**
     * Splits the file header into 20-byte packets, each tagged 0x02 and a 1-based index. Only the
     * first also carries the total header length. All of them go in one queued write.
     */
    public void writeHeaderFile() {

        byte[] headerData = owner.getDfuUpgradeFile().getFileHeader();
        BluetoothGattCharacteristic characteristicRead = owner.getDeviceInfo().getDeviceType().getFileTransportCharacteristic(owner);
        ByteBuffer byteBufferHeader = ByteBuffer.wrap(headerData).order(ByteOrder.LITTLE_ENDIAN);
        List<TransferPacket> packetList = new ArrayList<>();

        for (int i = 1; byteBufferHeader.hasRemaining(); i++) {

            // The first packet carries 17 content bytes plus 3 tag bytes, and later ones up to 18
            // plus 2. A 40-byte header gives 17, 18 and 5. A header under 17 bytes makes the first
            // get throw BufferUnderflowException.
            byte[] content = new byte[i == 1 ? 17 : Math.min(18, byteBufferHeader.limit() - byteBufferHeader.position())];
            ByteBuffer buffer = ByteBuffer.allocate(content.length + ((i == 1) ? 3 : 2)).order(ByteOrder.LITTLE_ENDIAN);
            byteBufferHeader.get(content);
            buffer.put((byte) 0x02);
            buffer.put((byte) i);
            if (i == 1) {
                // The header length and the index are each cast to one byte, so values above 255
                // wrap.
                buffer.put((byte) byteBufferHeader.limit());
            }
            buffer.put(content);
            TransferPacket transferPacket = new TransferPacket();
            transferPacket.setPayload(buffer.array());
            packetList.add(transferPacket);
        }

        enqueue(new WriteRequest(characteristicRead, packetList, FileTransferCommand.SEND_HEADER, null));
    }

    /**
     * Sends one data block starting at currentOffset. When the offset is out of range it sends the
     * end packet instead.
     */
    public void writeBinFile() {
        if (byteBuffer == null) {
            byte[] fileData = owner.getDfuUpgradeFile().getFileData();
            byteBuffer = ByteBuffer.wrap(fileData).order(ByteOrder.LITTLE_ENDIAN);
        }

        Logger.i("currentOffset"+currentOffset+"fileLength:"+fileLength);
        // An offset at or past fileLength, or negative, ends the transfer with the 3-byte 0x04
        // 0x01 0x00 packet.
        if (currentOffset >= fileLength || currentOffset < 0) {

            TransferPacket transferPacket = new TransferPacket();
            transferPacket.setPayload(ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) 0x04)
                    .put((byte) 0x01)
                    .put((byte) 0x00)
                    .array());

            enqueue(new WriteRequest(owner.getDeviceInfo().getDeviceType().getFileTransportCharacteristic(owner), ListUtils.newArrayList(transferPacket), FileTransferCommand.SEND_HEADER, null));
            return;
        }
        byteBuffer.position(currentOffset);
        // The block is capped by the data remaining after the offset and by getMtu() times
        // frameMax. With mtu 20, frameMax 10 and 1000 bytes, offset 0 gives a 200-byte block. With
        // offset 950, only 50 bytes remain.
        int max = Math.min(fileLength, byteBuffer.limit() - byteBuffer.position());
        byte[] bytes = new byte[Math.min(getMtu()*frameMax, max)];
        byteBuffer.get(bytes);
        ByteBuffer payload1 = ByteBuffer.wrap(bytes);

        List<TransferPacket> packetList = new ArrayList<>();
        // The packet count is the block length over mtu, rounded up, capped at frameMax. A 50-byte
        // block with mtu 20 gives 3 packets of 20, 20 and 10.
        int size = Math.min(frameMax, bytes.length % mtu == 0 ? (bytes.length / mtu) : (bytes.length / mtu + 1));
        for (int i = 0; i < size; i++) {
            byte[] bytePayload = new byte[Math.min(mtu, bytes.length - i * mtu)];
            TransferPacket transferPacket = new TransferPacket();
            payload1.get(bytePayload);
            transferPacket.setPayload(bytePayload);
            packetList.add(transferPacket);
        }
        byte[] crc32_string = HexUtils.get_crc32_string(bytes);
        // The descriptor holds 0x03, 0x01, 12, the block length, the CRC and the next offset.
        // Three tag bytes plus two ints fill 11 of the 15 bytes, so the CRC must be 4 bytes. This
        // buffer keeps ByteBuffer's default big-endian order.
        ByteBuffer byteBuffer1 = ByteBuffer.allocate(15)
                .put((byte) 0x03)
                .put((byte) 0x01)
                .put((byte) 12)
                .putInt(bytes.length)  //blockSize
                .put(crc32_string)
                .putInt(currentOffset + bytes.length);  //nextOffset
        TransferPacket transferPacket = new TransferPacket();
        transferPacket.setPayload(byteBuffer1.array());

        // Data packets use the no-response characteristic. The descriptor is queued after them on
        // the response characteristic.
        enqueue(new WriteRequest(owner.getDeviceInfo().getDeviceType().getFileTransportNoResCharacteristic(owner), packetList, FileTransferCommand.SEND_HEADER, null));
        enqueue(new WriteRequest(owner.getDeviceInfo().getDeviceType().getFileTransportCharacteristic(owner), ListUtils.newArrayList(transferPacket), FileTransferCommand.SEND_HEADER, null));
    }

    @Override
    public int getTotalLength(int mtu, Packet payload) {
        // Always 0: this handler does not track reassembly length.
        return 0;
    }

    @Override
    public void acceptData(PedometerDevice owner, byte[] data, UUID uuid) {
        Logger.i("accept data from uuid : " + uuid.toString() + " data package: " + HexUtils.byte2hexString(data));
        ByteBuffer bf = ByteBuffer.wrap(data)
                .order(ByteOrder.LITTLE_ENDIAN);
        int command = ByteUtils.toInt(bf.get());
        ByteUtils.toInt(bf.get());
        ByteUtils.toInt(bf.get());
        if (command == 0x10) {
            FileTransferCommand transferCommand = FileTransferCommand.fromCommand(ByteUtils.toInt(bf.get()));

            byte[] payload = new byte[bf.limit() - bf.position()];
            bf.get(payload);

            ReceivedPacket packet = new ReceivedPacket();
            packet.setPayload(payload);
            DataAction<PedometerDevice> action = transferCommand == null ? null : transferCommand.getAction();
            if (action != null) {
                action.doAction(packet, owner);
            }
        }
    }

    @Override
    public void writeValue(ReceivedPacket value, CountDownLatch latch) {
        TransferPacket sent = new TransferPacket();
        sent.setPayload(value.getPayload());
        enqueue(new WriteRequest(owner.getDeviceInfo().getDeviceType().getFileTransportCharacteristic(owner), ListUtils.newArrayList(sent), null, null));
    }

    @Override
    public void onReceiveFullPackage(ReceivedPacket packet, UUID uuid) {

    }

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    public void setStartOffset(int startOffset) {
        this.startOffset = startOffset;
    }

    public void setFrameMax(int frameMax) {
        this.frameMax = frameMax;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }
}
