/*
 * Implements the band's link layer on top of LLayer. It splits outgoing CommandFrames into
 * numbered segments with a header and CRC, sends ANCS messages with their own framing, and drives
 * the DFU file transfer. That transfer is a header, then chunks of the binary with an offset and
 * CRC control frame, then an end frame. Incoming data is routed by characteristic: ANCS and
 * heart-rate packets are handled in interceptorAccept, OTA replies are parsed in acceptData, and
 * everything else goes to the base reassembly. After a full package, onReceiveFullPackage sends an
 * ack when needed. The file-transfer fields must be set before writeBinFile runs and are cleared
 * by resetFile.
 */
package com.calrovia.android.ble.device.band.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.util.ByteArrayUtils;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;
import com.calrovia.android.ble.device.band.model.HeartRates;
import com.calrovia.android.ble.device.band.uuid.BandUuid;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class BandSerializer extends LLayer<SegmentedPacket, CommandFrame, BandDevice> {


    /**
     * Set through setStartOffset and cleared by resetFile.
     */
    private int startOffset = 0;
    /**
     * Byte offset into the file of the next chunk to send. writeBinFile sends the end frame once
     * it reaches fileLength or is negative.
     */
    private int currentOffset = 0;
    private int fileLength = 0;
    /**
     * Wraps the DFU file data; it is created lazily on the first writeBinFile call and reused
     * until resetFile clears it.
     */
    private ByteBuffer fileBuffer;
    /**
     * Maximum number of fileMtu-sized segments per chunk; a chunk is at most fileMtu * frameMax
     * bytes.
     */
    private int frameMax;
    /**
     * Bytes per DFU data segment. It stays 0 until setFileMtu or resetFile (which sets 20) is
     * called, and writeBinFile divides by it.
     */
    private int fileMtu;

    public BandSerializer(BandDevice device) {
        super(device);
    }


    /**
     * Returns true for ANCS and heart-rate packets, which are fully handled here. Returns false
     * for the OTA characteristic and every other characteristic.
     */
    @Override
    public boolean interceptorAccept(BandDevice device, byte[] bytes, UUID uuid) {
        if (uuid.equals(BandUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return false;
        }

        // ANCS UUIDs are compared as case-insensitive strings, whereas the OTA check compares UUID
        // objects.
        if (uuid.toString().equalsIgnoreCase(BandUuid.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID.getUuid()
                                                .toString())
            || uuid.toString()
                   .equalsIgnoreCase(BandUuid.PEDOMETER_ANCS_NOTIFY_CHARACTERISTIC_UUID.getUuid()
                                                                                       .toString())) {
            // Packets shorter than three bytes, or with an unknown command byte, are still
            // reported as handled, so they are dropped silently.
            if (bytes == null || bytes.length < 3) {
                return true;
            }
            // The third byte, read unsigned, selects the AncsCommand; the whole packet, header
            // included, becomes the payload passed to that command's action.
            AncsCommand command = AncsCommand.fromCommand(bytes[2] & 0xFF);
            if (command == null) {
                return true;
            }
            DataAction action = command.getAction();
            if (action != null) {
                CommandFrame commandFrame = new CommandFrame();
                commandFrame.setANCSMessage(true);
                commandFrame.setPayload(bytes);
                action.doAction(commandFrame, device);
            }
            return true;
        }

        if (uuid.toString()
                .equalsIgnoreCase(BandUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid()
                                                                                .toString())) {

            // Each heart-rate notification is decoded as a real-time sample and delivered to the
            // device's consumer; consumer exceptions are logged so they do not escape the
            // notification path.
            HeartRates data = new HeartRates();
            data.setDeviceInfo(device.getDeviceInfo());
            data.setType(HeartRates.HEART_RATE_TYPE_REALTIME);
            data.decode(bytes);

            Consumer consumer = device.getConsumer();
            if (consumer != null) {
                try {
                    consumer.accept(data);
                } catch (Exception e) {
                    Log.e(EventType.NOR, device.getId(), e.getMessage());
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only OTA-characteristic data is parsed here; all other data goes to the base class for
     * segment reassembly.
     */
    @Override
    public void acceptData(BandDevice device, byte[] value, UUID uuid) {
        if (!uuid.equals(BandUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            super.acceptData(device, value, uuid);
            return;
        }

        Log.i(EventType.BLE,
                 device.getId(),
                 "accept data from uuid : " + uuid.toString()
                 + " data package: "
                 + DataUtils.byte2hexString(value));

        FileTransferCommand command;

        ByteBuffer buffer = ByteBuffer.wrap(value)
                                      .order(ByteOrder.LITTLE_ENDIAN);
        // An OTA packet needs at least the three-byte header of opcode, sequence and length;
        // shorter packets are ignored.
        if (buffer.remaining() < 3) {
            return;
        }
        int opCode = UnsignedBytes.toInt(buffer.get());
        int sequence = UnsignedBytes.toInt(buffer.get());
        int dataLength = UnsignedBytes.toInt(buffer.get());
        // Only opcode 0x10 is acted on. For a value [0x10, s, n, c, d1, d2], c selects the
        // FileTransferCommand and [d1, d2] becomes the file payload. Any other opcode is ignored.
        switch (opCode) {
            case 0x10: {
                if (!buffer.hasRemaining()) {
                    break;
                }
                command = FileTransferCommand.fromCommand(UnsignedBytes.toInt(buffer.get()));
                if (command == null) {
                    break;
                }
                // Copies everything after the command byte; the length byte from the header is not
                // used to bound it.
                byte[] data = new byte[buffer.limit() - buffer.position()];
                buffer.get(data);

                CommandFrame commandFrame = new CommandFrame();
                commandFrame.setFile(true);
                commandFrame.setPayload(data);
                DataAction action = command.getAction();
                if (action != null) {
                    action.doAction(commandFrame, device);
                }
                break;
            }
        }

    }

    /**
     * Decides whether a reassembled package gets an ack. OTA packages and indicate-characteristic
     * packages (relabelled as LOGIN) get none. Pairing-random replies get none. Commands that have
     * a DataAction get none. Only commands without an action are acknowledged.
     */
    @Override
    public void onReceiveFullPackage(CommandFrame frame, UUID uuid) {


        if (uuid.equals(BandUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return;
        }

        if (uuid.equals(BandUuid.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.getUuid())) {
            frame.setCommand(BandCommand.LOGIN);
            return;
        }

        if (frame.getBasicCommand() == BandCommand.PEDOMETER_PAIRING_RANDOM) {
            //do not send confirmation
            return;
        }
        DataAction action = frame.getBasicCommand()
                             .getAction();
        if (action != null) {
            return;
        }

        CommandFrame commandFrame = new CommandFrame();
        commandFrame.setPacketSerialNumber(frame.getPacketSerialNumber());
        commandFrame.setAckFrame(false);
        // The ack body is two fixed prefix bytes, the received command value and a trailing 1. It
        // reuses the received serial number so the band can match it.
        byte[] ackPayload = ByteBuffer.allocate(4)
                                    .put(DataUtils.hexStringToBytes("AA01"))
                                    .put((byte) frame.getBasicCommand()
                                                     .getCommandValue())
                                    .put((byte) 1)
                                    .array();
        commandFrame.setPayload(ackPayload);
        commandFrame.setCommand((BandCommand) frame.getBasicCommand());
        // The ack goes through writeValue like any command, so it gains a CRC and segmentation.
        writeValue(commandFrame, null);
    }

    /**
     * OTA packets report a total length of 0 because acceptData parses them directly instead of
     * reassembling them.
     */
    public int getTotalLength(int index, LLFrame segment, UUID uuid) {
        if (uuid.equals(BandUuid.PEDOMETER_A5_OTA_UUID.getUuid())) {
            return 0;
        }
        return segment.getTotalLength();
    }

    @Override
    public void afterAccept(BandDevice device, CommandFrame frame) {
        if (frame.getBasicCommand() != BandCommand.SPORTS_MODE_NOTIFY) {
        }
    }

    /**
     * Chooses the framing from the frame's flags: file frames, ANCS messages, or protocol
     * commands. It queues the resulting segments with the command and latch through writeCommand.
     */
    @Override
    public void writeValue(CommandFrame commandFrame, CountDownLatch configLatch) {

        // File frames are sent as a single unsegmented packet on the DFU write characteristic,
        // with no command or latch attached.
        if (commandFrame.isFile()) {
            SegmentedPacket fileSegmentedPacket = new SegmentedPacket();
            fileSegmentedPacket.setPayload(commandFrame.getPayload());

            LLayer.CommandCache request = new LLayer.CommandCache(peripheral.getWriteCharacteristic(BandService.DFU),
                                                                ArrayListUtil.newArrayList(new LLFrame[]{fileSegmentedPacket}),
                                                                null,
                                                                null);

            super.writeCommand(request);
            return;
        }

        BluetoothGattCharacteristic characteristic = null;
        List<LLFrame> segments = new ArrayList<>();


        if (commandFrame.isANCSMessage()) {

            byte[] data = commandFrame.getPayload();
            ByteBuffer buffer = ByteBuffer.wrap(data)
                                          .order(ByteOrder.BIG_ENDIAN);
            // First frame: index, length byte, up to mtu-2 data bytes. Later frames:
            // index, up to mtu-1 bytes. The count uses mtu-2 and mtu-1 data bytes, e.g. 40
            // bytes at MTU 20 gives 3 frames of 18, 19 and 3.
            int frameCount = (int) Math.ceil((data.length - (mtu - 2)) / (double) (mtu - 1)) + 1;
            for (int i = 1; i <= frameCount; i++) {
                SegmentedPacket segment = new SegmentedPacket();
                byte[] split;
                if (i == 1) {
                    // The first ANCS frame carries the frame index in byte 0 and the payload
                    // length in byte 1 (only its low 8 bits), so it holds at most mtu - 2 data
                    // bytes. A 10-byte message at MTU 20 fits in one 12-byte frame.
                    split = new byte[Math.min(mtu, data.length + 2)];
                    split[1] = (byte) (data.length & 0xff);
                    buffer.get(split, 2, split.length - 2);
                } else {
                    // Later frames hold the bytes left after the first frame and the earlier full
                    // frames, plus one index byte, capped at mtu.
                    split = new byte[Math.min(mtu,
                                              data.length - (mtu - 2) - (i - 2) * (mtu - 1)
                                              + 1)];
                    buffer.get(split, 1, split.length - 1);
                }
                split[0] = (byte) (i & 0xff);
                segment.setFrameSerialNumber(i);
                segment.setPayload(split);
                segments.add(segment);
                characteristic = peripheral.getWriteCharacteristic(BandService.ANCS);
            }
        } else {

            // The CRC bytes are appended to the body before splitting, so the length byte and
            // segment count include them.
            byte[] crc32Bytes = DataUtils.get_crc32_string(commandFrame.getPayload());
            byte[] payload = ByteArrayUtils.concat(new byte[][]{commandFrame.getPayload(), crc32Bytes});

            // The first frame carries 16 payload bytes and each later frame 19. For a 40-byte
            // payload this gives ceil(24 / 19) + 1 = 3 frames carrying 16, 19 and 5 bytes.
            // Payloads of 16 bytes or fewer give one frame.
            int frameCount = (int) Math.ceil((payload.length - 16) / 19.0) + 1;
            for (int i = 1; i <= frameCount; i++) {
                SegmentedPacket segment = new SegmentedPacket();
                if (i == 1) {
                    // The first-frame header is the two-byte serial number, a length byte and the
                    // frame index, which is why four bytes are reserved. The length byte keeps
                    // only the low 8 bits of payload.length.
                    ByteBuffer header = ByteBuffer.allocate(4 + Math.min(payload.length, 16));
                    header.put(commandFrame.getPacketSerialNumber());
                    header.put((byte) payload.length);
                    header.put((byte) i);
                    int first = Math.min(payload.length, 16);
                    header.put(payload, 0, first);
                    segment.setPayload(header.array());
                } else {
                    // Middle frames are always full; only the last frame computes the remainder.
                    int store = frameCount - i > 0 ? 19 : Math.min(payload.length - 16
                                                                   - (i - 2) * 19,
                                                                   19);
                    ByteBuffer byteBuffer = ByteBuffer.allocate(1 + store);
                    byteBuffer.put((byte) i);
                    byteBuffer.put(payload, 16 + (i - 2) * 19, store);
                    segment.setPayload(byteBuffer.array());
                }
                segment.setFrameSerialNumber(i);
                segments.add(segment);
            }

            characteristic = peripheral.getWriteCharacteristic(BandService.PROTOCOL);
        }


        LLayer.CommandCache request = new LLayer.CommandCache(characteristic,
                                                            segments,
                                                            commandFrame.getBasicCommand(),
                                                            configLatch);
        super.writeCommand(request);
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

    public int getFileMtu() {
        return fileMtu;
    }

    public void setFileMtu(int fileMtu) {
        this.fileMtu = fileMtu;
    }

    /**
     * Sends the DFU file header in frames that start with 0x02 and the frame index. The first
     * frame also carries the header length (low 8 bits) and 17 bytes; later frames carry up to 18
     * bytes. For a 50-byte header the frames carry 17, 18 and 15 bytes.
     */
    public void writeHeaderFile() {
        byte[] fileHeader = peripheral.getDfuUpgradeFile()
                                                 .getFileHeader();
        BluetoothGattCharacteristic characteristic = peripheral.getWriteCharacteristic(BandService.DFU);
        ByteBuffer bytes = ByteBuffer.wrap(fileHeader)
                                     .order(ByteOrder.LITTLE_ENDIAN);

        List<LLFrame> segments = new ArrayList<>();
        int current = 1;
        while (bytes.hasRemaining()) {
            byte[] temp = null;
            if (current == 1) {
                // The first frame always reads 17 bytes, so a header shorter than that makes
                // bytes.get throw BufferUnderflowException.
                temp = new byte[17];
            } else {
                int remain = bytes.limit() - bytes.position();
                temp = new byte[Math.min(18, remain)];
            }

            ByteBuffer byteBuffer = ByteBuffer.allocate(temp.length + (current == 1 ? 3 : 2))
                                              .order(ByteOrder.LITTLE_ENDIAN);
            bytes.get(temp);
            byteBuffer.put((byte) 0x02);
            byteBuffer.put((byte) current);
            if (current == 1) {
                byteBuffer.put((byte) bytes.limit());
            }
            byteBuffer.put(temp);

            SegmentedPacket header = new SegmentedPacket();
            header.setPayload(byteBuffer.array());
            current++;
            segments.add(header);
        }
        writeCommand(new CommandCache(characteristic, segments, FileTransferCommand.SEND_HEADER, null));
    }

    /**
     * Sends one chunk starting at currentOffset: the data segments go on the
     * write-without-response characteristic, then a control frame on the write characteristic. The
     * caller advances currentOffset and calls again. Once the offset leaves [0, fileLength) it
     * sends the three-byte end frame instead.
     */
    public void writeBinFile() {
        if (fileBuffer == null) {
            fileBuffer = ByteBuffer.wrap(peripheral.getDfuUpgradeFile()
                                                              .getFileData())
                                   .order(ByteOrder.LITTLE_ENDIAN);
        }


        Log.i(EventType.NOR,
                 peripheral.getId(),
                 "currentOffset"
                 + currentOffset
                 + "fileLength:"
                 + fileLength);

        if (currentOffset < fileLength && currentOffset >= 0) {
            fileBuffer.position(currentOffset);
            // The chunk size is bounded by fileMtu * frameMax and by the bytes left from
            // currentOffset. With fileMtu 20, frameMax 10 and a 1000-byte file, offset 0 sends 200
            // bytes and offset 990 sends 10.
            byte[] file = new byte[Math.min(getFileMtu() * frameMax,
                                            Math.min(fileLength, fileBuffer.limit() - fileBuffer.position()))];
            fileBuffer.get(file);
            ByteBuffer buffer = ByteBuffer.wrap(file);
            final List<LLFrame> segments = new ArrayList<>();
            // The chunk is split into ceil(length / fileMtu) segments, capped at frameMax; for 200
            // bytes at fileMtu 20 that is 10 segments, and for 10 bytes one segment.
            int size = Math.min(frameMax,
                                file.length % getFileMtu() == 0
                                ? file.length / getFileMtu()
                                : file.length / getFileMtu() + 1);
            for (int i = 0; i < size; i++) {
                byte[] temp = new byte[Math.min(getFileMtu(), file.length - i * getFileMtu())];
                SegmentedPacket segmentedPacket = new SegmentedPacket();
                buffer.get(temp);
                segmentedPacket.setPayload(temp);
                segments.add(segmentedPacket);
            }

            byte[] crc32Bytes = DataUtils.get_crc32_string(file);
            // The control frame is three prefix bytes followed by the chunk length, the chunk CRC
            // and the offset. It is sized for a 4-byte CRC, and because allocate defaults to
            // big-endian, both ints are written big-endian.
            ByteBuffer byteBuffer = ByteBuffer.allocate(3 + 4 + 4 + 4)
                                              .put((byte) 0x03)
                                              .put((byte) 0x01)
                                              .put((byte) (8 + 4))
                                              .putInt(file.length)
                                              .put(crc32Bytes)
                                              .putInt(currentOffset);

            SegmentedPacket segment = new SegmentedPacket();
            segment.setPayload(byteBuffer.array());

            //写入数据块内容
            writeCommand(new CommandCache(peripheral.getWriteNoResponseCharacteristic(BandService.DFU),
                                segments,
                                FileTransferCommand.SEND_HEADER,
                                null));

            //写入偏移，crc等内容
            writeCommand(new CommandCache(peripheral.getWriteCharacteristic(BandService.DFU),
                                ArrayListUtil.newArrayList(new LLFrame[]{segment}),
                                FileTransferCommand.SEND_HEADER,
                                null));
        } else {
            // End-of-transfer frame, sent when no chunk remains at currentOffset.
            SegmentedPacket segmentedPacket = new SegmentedPacket();
            segmentedPacket.setPayload(ByteBuffer.allocate(3)
                                                 .order(ByteOrder.LITTLE_ENDIAN)
                                                 .put((byte) 0x04)
                                                 .put((byte) 0x01)
                                                 .put((byte) 0x00)
                                                 .array());
            writeCommand(new CommandCache(peripheral.getWriteCharacteristic(BandService.DFU),
                                ArrayListUtil.newArrayList(new LLFrame[]{segmentedPacket}),
                                FileTransferCommand.SEND_HEADER,
                                null));
        }
    }

    /**
     * Sums the payload sizes of all segments currently held in llFrames.
     */
    private int getAcceptedLength() {
        int acceptedLength = 0;
        for (SegmentedPacket segment : llFrames.values()) {
            acceptedLength += segment.getPayload().length;
        }
        return acceptedLength;
    }

    /**
     * Expects a segment under key 0 in llFrames, since the total length is read from it; the
     * package counts as full once the received bytes reach that total.
     */
    public boolean isAcceptedFull() {
        int acceptedLength = getAcceptedLength();
        int totalLength = llFrames.get(0)
                                  .getTotalLength();
        return acceptedLength >= totalLength;
    }

    /**
     * Clears the transfer state so the next writeBinFile rebuilds fileBuffer from the current
     * file; fileMtu returns to 20 rather than 0.
     */
    public void resetFile() {
        fileBuffer = null;
        frameMax = 0;
        fileLength = 0;
        currentOffset = 0;
        startOffset = 0;
        fileMtu = 20;
    }
}
