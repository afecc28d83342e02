/*
 * Link layer for the A5 band: it splits outgoing transport frames into link frames queued through
 * writeCommand, and sorts incoming characteristic data by UUID. ANCS and standard heart-rate
 * notifications are handled directly in interceptorAccept, OTA-characteristic bytes are decoded
 * into file-transfer commands in acceptData, and other data goes to the parent layer.
 * onReceiveFullPackage answers action-less commands other than pairing-random with an AA01
 * acknowledgement. A DFU upgrade runs through writeHeaderFile and then repeated writeBinFile
 * calls, which share the offset, length, frame-count and MTU fields that the setters fill and
 * resetFile clears between transfers.
 */
package com.calrovia.android.ble.device.band.a5;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;
import com.calrovia.android.ble.core.utils.Bytes;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.enums.CharacteristicUuid;
import com.calrovia.android.ble.device.band.model.HeartRates;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class A5LLayer extends LLayer<A5LLFrame, A5TLFrame, A5Peripheral> {

    /**
     * Number of payload-plus-CRC bytes carried by the first protocol frame, after its serial,
     * length and index bytes.
     */
    private static final int HEADER_LENGTH = 16;
    /**
     * Number of payload-plus-CRC bytes carried by each later protocol frame, after its single
     * index byte.
     */
    private static final int NEXT_LENGTH = 19;
    private int startOffset = 0;
    /**
     * Byte offset into the DFU file data where the next writeBinFile chunk starts; writeBinFile
     * reads it but never advances it, so setCurrentOffset has to move it between chunks.
     */
    private int currentOffset = 0;
    /**
     * Upper bound for currentOffset; once currentOffset reaches it, writeBinFile sends the end
     * frame instead of data.
     */
    private int fileLength = 0;
    /**
     * Most link frames sent per writeBinFile chunk; zero yields an empty chunk.
     */
    private int frameMax;
    //分包传输最大长度
    private int fileMtu;

    public int getFileMtu() {
        return fileMtu;
    }

    public void setFileMtu(int fileMtu) {
        this.fileMtu = fileMtu;
    }

    public A5LLayer(A5Peripheral peripheral) {
        super(peripheral);
    }

    @Override
    public boolean interceptorAccept(A5Peripheral peripheral, byte[] data, UUID characteristicUUID) {
        // OTA bytes are never intercepted, so acceptData can decode them as file-transfer
        // commands.
        if (characteristicUUID.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return false;
        }
        if (characteristicUUID.toString().equalsIgnoreCase(CharacteristicUuid.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID.getUuid().toString())
                || characteristicUUID.toString().equalsIgnoreCase(CharacteristicUuid.PEDOMETER_ANCS_NOTIFY_CHARACTERISTIC_UUID.getUuid().toString())) {
            // Short ANCS packets are still reported as consumed, so they are dropped rather than
            // passed on; the command byte sits at index 2.
            if (data == null || data.length < 3) {
                return true;
            }
            ANCSCommand command = ANCSCommand.fromCommand(data[2] & 0xFF);
            IAction<A5Peripheral> action = command.getAction();
            if (null != action) {
                A5TLFrame cmd = new A5TLFrame();
                cmd.setANCSMessage(true);
                // The whole raw packet, header bytes included, becomes the payload of the ANCS
                // frame handed to the action.
                cmd.setPayload(data);
                action.doAction(cmd, peripheral);
            }
            return true;
        } else if (characteristicUUID.toString().equalsIgnoreCase(CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().toString())) {
            // Heart-rate measurement notifications bypass framing: each one is decoded as a
            // realtime reading and pushed to the peripheral's consumer, whose exceptions are
            // logged and swallowed so notification handling continues.
            HeartRates heartRates = new HeartRates();
            heartRates.setDeviceInfo(peripheral.getDeviceInfo());
            heartRates.setType(HeartRates.HEART_RATE_TYPE_REALTIME);
            heartRates.decode(data);
            Consumer<AbstractMeasureData> consumer = peripheral.getConsumer();
            if (null != consumer) {
                try {
                    consumer.accept(heartRates);
                } catch (Exception e) {
                    Log.e(EventType.NOR, peripheral.getId(), e.getMessage());
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void acceptData(A5Peripheral peripheral, byte[] receiveByte, UUID characteristicUUID) {
        Log.i(EventType.BLE, peripheral.getId(), "accept data from uuid : " + characteristicUUID.toString() + " data package: " + DataUtils.byte2hexString(receiveByte));
        if (!characteristicUUID.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            super.acceptData(peripheral, receiveByte, characteristicUUID);
            return;
        }
        // The layout read here is a command byte, two skipped bytes, then for command 16 a
        // sub-command byte choosing the FileSenderCommand and the rest as payload; e.g. bytes 10
        // 01 05 02 AA BB give sub-command 2 with payload AA BB.
        if (receiveByte == null || receiveByte.length < 3) {
            return;
        }
        ByteBuffer bf = ByteBuffer.wrap(receiveByte).order(ByteOrder.LITTLE_ENDIAN);
        int command = UnsignedBytes.toInt(bf.get());
        // 跳过文件标志与帧序号
        UnsignedBytes.toInt(bf.get());
        UnsignedBytes.toInt(bf.get());
        // Any other command value, or a packet of exactly three bytes, does nothing.
        if (command == 16 && bf.hasRemaining()) {
            int commandvalue = UnsignedBytes.toInt(bf.get());
            FileSenderCommand fileSenderCommand = FileSenderCommand.fromCommand(commandvalue);
            // Limit minus position is the count of unread bytes, so the payload takes everything
            // after the sub-command byte.
            byte[] payload = new byte[bf.limit() - bf.position()];
            bf.get(payload);

            A5TLFrame tlFrame = new A5TLFrame();
            tlFrame.setFile(true);
            tlFrame.setPayload(payload);
            IAction<A5Peripheral> action = fileSenderCommand.getAction();
            if (null != action) {
                action.doAction(tlFrame, peripheral);
            }

        }
    }

    @Override
    public void onReceiveFullPackage(A5TLFrame a5TLFrame, UUID uuid) {

        // OTA data is answered by file-transfer actions, not by acknowledgement frames.
        if (uuid.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return;
        }
        // Packets from the indicate characteristic are tagged as LOGIN and never acknowledged.
        if (uuid.equals(CharacteristicUuid.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.getUuid())) {
            a5TLFrame.setCommand(A5Command.LOGIN);
            return;
        }
        if (a5TLFrame.getBasicCommand() == A5Command.PEDOMETER_PAIRING_RANDOM) {
            return;
        }
        // Commands with their own action are not acknowledged here.
        if (a5TLFrame.getBasicCommand().getAction() != null) {
            return;
        }


        //回复AA01确认帧
        A5TLFrame replyTl = new A5TLFrame();
        replyTl.setPacketSerialNumber(a5TLFrame.getPacketSerialNumber());
        replyTl.setAckFrame(false);
        // The 4-byte reply is AA 01, the low byte of the received command value, then 1; it echoes
        // the received packet serial number and goes through writeValue's protocol path, so it
        // gets a CRC and frame split like any command.
        ByteBuffer payLoad = ByteBuffer.allocate(4).put(DataUtils.hexStringToBytes("AA01"))
                .put((byte) a5TLFrame.getBasicCommand().getCommandValue())
                .put((byte) 1);
        replyTl.setPayload(payLoad.array());
        replyTl.setCommand((A5Command) a5TLFrame.getBasicCommand());
        writeValue(replyTl, null);
    }

    public int getTotalLength(int index, LLFrame headerFrame, UUID uuid) {
        // OTA packets report a total length of 0; other UUIDs take it from the header frame.
        if (uuid.equals(CharacteristicUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return 0;
        }
        return headerFrame.getTotalLength();

    }

    @Override
    public void afterAccept(A5Peripheral peripheral, A5TLFrame tl) {

        if (tl.getBasicCommand() != A5Command.SPORTS_MODE_NOTIFY) {

        }
    }

    /**
     * 提供给上层写入数据，将TLFrame的数据封装为LlFrame列表
     */
    @Override
    public void writeValue(A5TLFrame tlFrame, CountDownLatch latch) {
        // File frames go out unsplit: the whole payload becomes one link frame on the DFU write
        // characteristic, with no command and no latch.
        if (tlFrame.isFile()) {
            A5LLFrame a5FileLLFrame = new A5LLFrame();
            a5FileLLFrame.setPayload(tlFrame.getPayload());
            CommandCache commandCache = new CommandCache(
                    peripheral.getWriteCharacteristic(A5Service.DFU),
                    Lists.newArrayList(a5FileLLFrame), null, null);
            writeCommand(commandCache);
            return;
        }
        List<LLFrame> llFrameList = new ArrayList<>();
        CommandCache commandCache = null;
        byte[] originData = tlFrame.getPayload();
        BluetoothGattCharacteristic writeCharacteristic = null;
        if (tlFrame.isANCSMessage()) {
            ByteBuffer byteBuffer = ByteBuffer.wrap(originData).order(ByteOrder.BIG_ENDIAN);

            // 分包传输，不考虑分包序号最大值，当分包序号超过255取余
            int llFrameCount = (int) Math.ceil((originData.length - (mtu - 2)) / (double) (mtu - 1)) + 1;

            // The first ANCS frame carries mtu-2 data bytes and each later one mtu-1, using the
            // inherited mtu. With mtu 20 and 40 bytes: ceil((40-18)/19)+1 = 3 frames holding 18,
            // 19 and 3 bytes. Data of mtu-2 bytes or fewer gives a quotient whose ceiling is 0, so
            // one frame.
            for (int index = 1; index <= llFrameCount; index++) {
                A5LLFrame llFrame = new A5LLFrame();
                // 第一个包和后续包有区别
                byte[] payLoad;
                if (index == 1) {
                    // First frame layout is the index byte, the low 8 bits of the data length,
                    // then data; lengths over 255 lose their high bits.
                    payLoad = new byte[Math.min(mtu, originData.length + 2)];
                    payLoad[1] = (byte) (originData.length & 0xFF);
                    byteBuffer.get(payLoad, 2, payLoad.length - 2);
                } else {
                    // Data left after earlier frames plus one index byte, capped at mtu; for the
                    // third frame of the 40-byte example this is 40-18-19+1 = 4, the index plus 3
                    // data bytes.
                    payLoad = new byte[Math.min(mtu, originData.length - (mtu - 2) - (index - 2) * (mtu - 1) + 1)];
                    byteBuffer.get(payLoad, 1, payLoad.length - 1);
                }
                // 设置序号，取低8位
                payLoad[0] = (byte) (index & 0xFF);
                // 写入LlFrame信息
                llFrame.setFrameSerialNumber(index);
                llFrame.setPayload(payLoad);
                llFrameList.add(llFrame);
                writeCharacteristic = peripheral.getWriteCharacteristic(A5Service.ANCS);
            }
            commandCache = new CommandCache(writeCharacteristic,
                    llFrameList,
                    tlFrame.getBasicCommand(),
                    latch);
        } else {
            // The CRC bytes are appended before splitting, so they are framed like payload data
            // and can land in the last frame.
            byte[] crc32Bytes = DataUtils.get_crc32_string(tlFrame.getPayload());
            byte[] payloadCRC32 = Bytes.concat(tlFrame.getPayload(), crc32Bytes);
            // 分包传输，不考虑分包序号最大值，当分包序号超过255取余
            int llFrameCount = (int) Math.ceil((double) (payloadCRC32.length - HEADER_LENGTH) / NEXT_LENGTH) + 1;

            // With 34 bytes after the CRC is appended: ceil((34-16)/19)+1 = 2 frames, the first
            // holding 16 bytes and the second 18. Anything up to 16 bytes fits in one frame.
            for (int index = 1; index <= llFrameCount; index++) {
                A5LLFrame llFrame = new A5LLFrame();
                if (index == 1) {
                    int payLoadLength = Math.min(payloadCRC32.length, HEADER_LENGTH);
                    ByteBuffer payload = ByteBuffer.allocate(payLoadLength + 4);
                    // The first frame header is the packet serial number, the low 8 bits of the
                    // payload-plus-CRC length, then the frame index.
                    payload.put(tlFrame.getPacketSerialNumber());
                    payload.put((byte) payloadCRC32.length);
                    payload.put((byte) index);
                    payload.put(payloadCRC32, 0, payLoadLength);
                    llFrame.setPayload(payload.array());
                } else {
                    // 取该包的剩余数据长度
                    int payloadNextLength = (llFrameCount - index) > 0 ? NEXT_LENGTH : Math.min((payloadCRC32.length - HEADER_LENGTH - (index - 2) * NEXT_LENGTH), NEXT_LENGTH);
                    // Every frame but the last is full; the last takes what remains after the
                    // first 16 bytes and the preceding 19-byte frames, e.g. 34-16-0 = 18 in the
                    // example.
                    ByteBuffer payload = ByteBuffer.allocate(payloadNextLength + 1);
                    payload.put((byte) index);
                    payload.put(payloadCRC32, HEADER_LENGTH + (index - 2) * NEXT_LENGTH, payloadNextLength);
                    llFrame.setPayload(payload.array());
                }

                // 写入LlFrame信息
                llFrame.setFrameSerialNumber(index);
                llFrameList.add(llFrame);
            }
            writeCharacteristic = peripheral.getWriteCharacteristic(A5Service.PROTOCOL);
            commandCache = new CommandCache(writeCharacteristic,
                    llFrameList,
                    tlFrame.getBasicCommand(),
                    latch);
        }
        super.writeCommand(commandCache);
    }

    public void setCurrentOffset(int currentOffset) {
        this.currentOffset = currentOffset;
    }

    public void setStartOffset(int _startOffset) {
        this.startOffset = _startOffset;
    }

    public void setFrameMax(int _frameMax) {
        this.frameMax = _frameMax;
    }

    public void setFileLength(int _fileLength) {
        this.fileLength = _fileLength;
    }


    public void writeHeaderFile() {
        byte[] fileHeader = peripheral.getDfuUpgradeFile().getFileHeader();
        BluetoothGattCharacteristic writeCharacteristic = peripheral.getWriteCharacteristic(A5Service.DFU);
        int index = 1;
        ByteBuffer byteBuffer = ByteBuffer.wrap(fileHeader).order(ByteOrder.LITTLE_ENDIAN);
        List<LLFrame> llFrameList = new ArrayList<>();
        while (byteBuffer.hasRemaining()) {
            // Each frame starts with 0x02 and its index; the first also carries the header length
            // and 17 header bytes, later ones up to 18, so a 40-byte header gives frames of 17, 18
            // and 5 bytes. The first get takes 17 bytes outright, so a shorter header throws
            // BufferUnderflowException.
            byte[] payLoad = new byte[index == 1 ? 17 : Math.min(18, byteBuffer.limit() - byteBuffer.position())];
            ByteBuffer payload = ByteBuffer.allocate(payLoad.length + (index == 1 ? 3 : 2)).order(ByteOrder.LITTLE_ENDIAN);
            byteBuffer.get(payLoad);
            payload.put((byte) 0x02);
            payload.put((byte) index);
            if (index == 1) {
                // Limit still equals the full header length, written as one byte that drops bits
                // past 255.
                payload.put((byte) byteBuffer.limit());
            }
            payload.put(payLoad);
            A5LLFrame llFrame = new A5LLFrame();
            llFrame.setPayload(payload.array());
            llFrameList.add(llFrame);
            index++;
        }
        CommandCache commandCache = new CommandCache(writeCharacteristic, llFrameList, FileSenderCommand.SEND_HEADER, null);
        writeCommand(commandCache);

    }


    /**
     * Wraps the DFU file data on the first writeBinFile call and is reused for later chunks until
     * resetFile clears it.
     */
    private ByteBuffer fileSendBuffer;

    public void writeBinFile() {
        if (fileSendBuffer == null) {
            byte[] fileData = peripheral.getDfuUpgradeFile().getFileData();
            fileSendBuffer = ByteBuffer.wrap(fileData).order(ByteOrder.LITTLE_ENDIAN);
        }
        Log.i(EventType.NOR, peripheral.getId(), "currentOffset" + currentOffset + "fileLength:" + fileLength);
        // Offsets outside 0 to fileLength, including reaching fileLength after the last chunk,
        // fall through to the end-of-file frame.
        if (currentOffset < fileLength && currentOffset >= 0) {
            fileSendBuffer.position(currentOffset);
            // Chunk size is the smaller of fileMtu*frameMax and the bytes left from currentOffset,
            // also capped by fileLength; e.g. fileMtu 20, frameMax 10, 1000-byte file at offset
            // 900: min(200, min(1000, 100)) = 100 bytes.
            byte[] payload = new byte[Math.min(getFileMtu() * frameMax, Math.min(fileLength, fileSendBuffer.limit() - fileSendBuffer.position()))];
            fileSendBuffer.get(payload);

            ByteBuffer payloadBuffer = ByteBuffer.wrap(payload);
            List<LLFrame> llFrames = new ArrayList<>();
            // Ceiling of chunk length over fileMtu, capped at frameMax; the 100-byte example gives
            // 5 frames of 20 bytes. fileMtu is a divisor here, so it must be nonzero; resetFile
            // sets it to 20.
            int frameCount = Math.min(frameMax, payload.length % getFileMtu() == 0 ? payload.length / getFileMtu() : payload.length / getFileMtu() + 1);
            for (int j = 0; j < frameCount; j++) {
                byte[] frameData = new byte[Math.min(getFileMtu(), payload.length - j * getFileMtu())];
                A5LLFrame a5FileLLFrame = new A5LLFrame();
                payloadBuffer.get(frameData);
                a5FileLLFrame.setPayload(frameData);
                llFrames.add(a5FileLLFrame);

            }

            byte[] crc32 = DataUtils.get_crc32_string(payload);
            // The control frame is 0x03, 1, 12 (the 15-byte buffer less these three bytes), then
            // the chunk length, its CRC32 and the start offset; the ints are big-endian because
            // this buffer keeps the default order.
            ByteBuffer buffer = ByteBuffer.allocate(15).put((byte) 0x03).put((byte) 1).put((byte) 12).putInt(payload.length).put(crc32).putInt(currentOffset);

            A5LLFrame a5FileLLFrame = new A5LLFrame();
            a5FileLLFrame.setPayload(buffer.array());
            // Data frames are queued first, on the write-without-response characteristic; the
            // control frame follows on the write characteristic.
            writeCommand(new CommandCache(peripheral.getWriteNoResponseCharacteristic(A5Service.DFU), llFrames, FileSenderCommand.SEND_HEADER, null));

            writeCommand(new CommandCache(peripheral.getWriteCharacteristic(A5Service.DFU), Lists.newArrayList(a5FileLLFrame), FileSenderCommand.SEND_HEADER, null));
        } else {
            A5LLFrame a5FileLLFrame = new A5LLFrame();
            // End-of-transfer frame: the three bytes 0x04, 1, 0 on the DFU write characteristic.
            ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x04).put((byte) 1).put((byte) 0);
            a5FileLLFrame.setPayload(buffer.array());
            writeCommand(new CommandCache(peripheral.getWriteCharacteristic(A5Service.DFU), Lists.newArrayList(a5FileLLFrame), FileSenderCommand.SEND_HEADER, null));

        }

    }

    public void resetFile() {
        // Dropping the buffer makes the next writeBinFile re-read the file data; fileMtu returns
        // to 20 rather than 0.
        fileSendBuffer = null;
        frameMax = 0;
        fileLength = 0;
        currentOffset = 0;
        startOffset = 0;
        fileMtu = 20;
    }
}
