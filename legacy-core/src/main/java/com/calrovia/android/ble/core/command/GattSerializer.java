/*
 * Link layer for the pedometer's main channel. It handles ANCS and standard heart-rate
 * notifications itself, acknowledges completed packets whose command has no action, and splits
 * outgoing CommandPackets into numbered frames for a write queue. ANCS payloads are framed by the
 * negotiated mtu and sent to the device type's ANCS write characteristic. All other payloads get a
 * CRC appended, are cut into a 16-byte first chunk and 19-byte later chunks, and go to the normal
 * write characteristic.
 */
package com.calrovia.android.ble.core.command;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.application.model.HeartRates;
import com.calrovia.android.ble.core.protocol.AncsCommand;
import com.calrovia.android.ble.core.serializer.BleConstants;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.serializer.link.Packet;
import com.calrovia.android.ble.core.serializer.link.PacketHandler;
import com.calrovia.android.ble.core.util.ArrayUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.Logger;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class GattSerializer extends PacketHandler<ResponseFrame, CommandPacket, PedometerDevice> {

    public GattSerializer(PedometerDevice device) {
        super(device);
    }

    @Override
    public void onReceiveFullPackage(CommandPacket cmd, UUID characteristicUUID) {
        // Data on the A5 indicate characteristic is tagged as LOGIN and never acknowledged.
        if (characteristicUUID.equals(BleConstants.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.getUuid())) {
            cmd.setCommand(Command.LOGIN);
            return;
        }
        // Only commands without an action are acknowledged; pairing random packets and commands
        // that have an action get no reply from this method.
        if (cmd.getBasicCommand() == Command.PEDOMETER_PAIRING_RANDOM) {
            return;
        }
        //应答上一个数据请求
        if (cmd.getBasicCommand().getAction() != null) {
            return;
        }
        CommandPacket response = new CommandPacket();
        response.setPacketSerialNumber(cmd.getPacketSerialNumber());
        response.setAckFrame(false);
        // The reply echoes the received serial number and is four bytes: the bytes of "AA01", the
        // received command value, then 1.
        byte[] result = ByteBuffer.allocate(4).put(HexUtils.hexStringToBytes("AA01")).put((byte) cmd.getBasicCommand().getCommandValue()).put((byte) 1).array();
        response.setPayload(result);
        response.setCommand((Command) cmd.getBasicCommand());
        writeValue(response, null);
    }

    @Override
    public void afterAccept(PedometerDevice device, CommandPacket cmd) {
        if (cmd.getBasicCommand() != Command.SPORTS_MODE_NOTIFY) {
        }
    }

    @Override
    public boolean interceptorAccept(PedometerDevice device, byte[] commandValue, UUID characteristicUUID) {
        // UUIDs are matched as case-insensitive strings against both ANCS characteristics.
        if (characteristicUUID.toString().equalsIgnoreCase(BleConstants.PEDOMETER_ANCS_READ_CHARACTERISTIC_UUID.getUuid().toString())
                || characteristicUUID.toString().equalsIgnoreCase(BleConstants.PEDOMETER_ANCS_NOTIFY_CHARACTERISTIC_UUID.getUuid().toString())) {
            // Packets shorter than three bytes have no opcode; they are dropped but still reported
            // as handled by returning true.
            if (commandValue == null || commandValue.length < 3) {
                return true;
            }
            // Byte 2 holds the ANCS opcode, masked to 0-255; unknown opcodes and those without an
            // action are consumed without effect.
            int ancsCommand = commandValue[2] & 0xff;
            AncsCommand receivedAncsCommand = AncsCommand.fromCommand(ancsCommand);
            DataAction action = receivedAncsCommand != null ? receivedAncsCommand.getAction() : null;
            if (action != null) {
                CommandPacket ancsResponse = new CommandPacket();
                ancsResponse.setANCSMessage(true);
                // The raw bytes are passed unchanged and flagged as ANCS, which is the flag
                // writeValue checks to choose mtu framing.
                ancsResponse.setPayload(commandValue);
                action.doAction(ancsResponse, device);
            }
            return true;
        }
        if (characteristicUUID.toString().equalsIgnoreCase(BleConstants.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().toString())) {
            HeartRates measureData = new HeartRates();
            measureData.setDeviceInfo(device.getDeviceInfo());
            // The device info and type 6 are set before decode; if the device has no consumer, the
            // decoded value is dropped.
            measureData.setType(6);
            measureData.decode(commandValue);
            Consumer measureDataConsumer = device.getConsumer();
            if (measureDataConsumer != null) {
                try {
                    measureDataConsumer.accept(measureData);
                } catch (Exception ex) {
                    Logger.e(ex, ex.getMessage());
                }
            }
            return true;
        }
        // Any other characteristic returns false.
        return false;
    }

    @Override
    public int getTotalLength(int packageSerialNumber, Packet lastPackage) {
        // The serial number is ignored; the length comes from the last package.
        return lastPackage.getTotalLength();
    }

    @Override
    public void writeValue(CommandPacket requestCommand, CountDownLatch latch) {
        byte[] needWriteBytes;
        List<ResponseFrame> dataContainer = new ArrayList<>();
        BluetoothGattCharacteristic gattCharacteristic = null;
        int dataFrameMaxLength = 0;
        if (requestCommand.isANCSMessage()) {
            //应答ANCS通知消息
            needWriteBytes = requestCommand.getPayload();
            ByteBuffer ancsData = ByteBuffer.wrap(needWriteBytes).order(ByteOrder.BIG_ENDIAN);
            // The count assumes mtu-2 data bytes in frame 1 and mtu-1 in each later frame, which
            // matches the sizes below. For example, with mtu 20, 40 bytes gives 1 + ceil(22/19) = 3
            // frames. Payloads of mtu-2 bytes or fewer give 1 frame.
            int ancsPackageCount = 1 + (int) Math.ceil((needWriteBytes.length - (mtu - 2)) / (double) (mtu - 1));
            for (int currentFrameIndex = 1; currentFrameIndex <= ancsPackageCount; currentFrameIndex++) {
                ResponseFrame responseFrame = new ResponseFrame();
                byte[] frameValue = new byte[0];
                if (currentFrameIndex == 1) {
                    frameValue = new byte[Math.min(mtu, needWriteBytes.length + 2)];
                    // Only the low 8 bits of the payload length fit. The first frame carries an
                    // index, a length and up to mtu-2 data bytes.
                    frameValue[1] = (byte) (needWriteBytes.length & 0xff);
                    ancsData.get(frameValue, 2, frameValue.length - 2);
                } else {
                    // Size is the bytes still left plus one index byte, capped at mtu. With mtu 20
                    // and a 40-byte payload the three frames are 20, 20 and 4 bytes long, carrying
                    // 18, 19 and 3 data bytes.
                    frameValue = new byte[Math.min(mtu, needWriteBytes.length - (mtu - 2) - (currentFrameIndex - 2) * (mtu - 1) + 1)];
                    ancsData.get(frameValue, 1, frameValue.length - 1);
                }
                frameValue[0] = (byte) (currentFrameIndex & 0xff);
                responseFrame.setFrameSerialNumber(currentFrameIndex);
                responseFrame.setPayload(frameValue);
                dataContainer.add(responseFrame);
                // Looked up on every pass, but the result depends only on the device type.
                gattCharacteristic = gattSerialNumberHelper.getDeviceInfo().getDeviceType().getANCSWriteCharacteristic(gattSerialNumberHelper);
            }

        } else {
            // 生成包CRC 拼包
            byte[] pkgCrcArrs = HexUtils.get_crc32_string(requestCommand.getPayload());
            byte[] allPayload = ArrayUtils.concat(requestCommand.getPayload(), pkgCrcArrs);
            // One frame holds up to 16 bytes, and each further frame adds 19. Example: 40 bytes
            // gives 1 + ceil(24/19) = 3 frames carrying 16, 19 and 5 bytes.
            int dataPackageCount = 1 + (int) Math.ceil((allPayload.length - 16) / 19.0);
            for (int currentFrameIndex = 1; currentFrameIndex <= dataPackageCount; currentFrameIndex++) {
                ResponseFrame responseFrame = new ResponseFrame();
                if (currentFrameIndex == 1) {
                    dataFrameMaxLength = Math.min(allPayload.length, 16);
                    // Four header bytes: a two-byte serial number, which is what the buffer size
                    // leaves room for, the low byte of the total length including the CRC, and
                    // frame index 1.
                    ByteBuffer firstFrameByteBuffer = ByteBuffer.allocate(4 + dataFrameMaxLength);
                    firstFrameByteBuffer.put(requestCommand.getPacketSerialNumber());
                    firstFrameByteBuffer.put((byte) allPayload.length);
                    firstFrameByteBuffer.put((byte) currentFrameIndex);
                    firstFrameByteBuffer.put(allPayload, 0, dataFrameMaxLength);
                    responseFrame.setPayload(firstFrameByteBuffer.array());
                } else {
                    // Frames before the last are full; the last one takes what remains, read from
                    // offset 16 + (index - 2) * 19.
                    dataFrameMaxLength = dataPackageCount - currentFrameIndex > 0 ? 19 : Math.min(allPayload.length - 16 - (currentFrameIndex - 2) * 19, 19);
                    ByteBuffer dataFrameByteBuffer = ByteBuffer.allocate(1 + dataFrameMaxLength);
                    dataFrameByteBuffer.put((byte) currentFrameIndex);
                    dataFrameByteBuffer.put(allPayload, 16 + (currentFrameIndex - 2) * 19, dataFrameMaxLength);
                    responseFrame.setPayload(dataFrameByteBuffer.array());
                }
                responseFrame.setFrameSerialNumber(currentFrameIndex);
                dataContainer.add(responseFrame);
            }
            gattCharacteristic = gattSerialNumberHelper.getDeviceInfo().getDeviceType().getWriteCharacteristicUuid(gattSerialNumberHelper);
        }
        // All frames go into one write request together with the command and latch, so the latch
        // belongs to the whole packet, not to a single frame.
        super.enqueue(new WriteRequest(gattCharacteristic, dataContainer, requestCommand.getBasicCommand(), latch));
    }
}
