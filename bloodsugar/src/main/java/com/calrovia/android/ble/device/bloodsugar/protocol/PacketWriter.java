package com.calrovia.android.ble.device.bloodsugar.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;
import com.calrovia.android.ble.core.util.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/**
 * Splits outgoing commands into frames and acknowledges device notices.
 */
public class PacketWriter extends LLayer<PacketParser, CommandPacket, BloodSugarDevice> {

    private byte[] received;

    public PacketWriter(BloodSugarDevice device) {
        super(device);
    }

    @Override
    public boolean interceptorAccept(BloodSugarDevice bloodSugarDevice, byte[] value, UUID characteristicId) {
        return false;
    }

    @Override
    public void acceptData(BloodSugarDevice bloodSugarDevice, byte[] value, UUID characteristicId) {
        // Only a packet's first notification starts with 0x7B; the ones after it carry no index, so
        // they are joined here and the packet is parsed whole once header, body and trailer are in.
        received = value[0] == 0x7B ? value : ByteArrayUtils.concat(received, value);
        if (received.length >= 9 + ((received[7] & 0xFF) << 8 | (received[8] & 0xFF)) + getDeleteCount()) {
            super.acceptData(bloodSugarDevice, received, characteristicId);
        }
    }

    @Override
    public void onReceiveFullPackage(CommandPacket mFullPackage, UUID characteristicId) {
        // acknowledge every 0x66 package except the sync finish notice
        if(mFullPackage.getBasicCommand().getCommandValue() == 0x66 && mFullPackage.getBasicCommand() != BloodSugarCommand.SYNC_DATA_FINISH) {
            CommandPacket commandPacket = new CommandPacket();
            commandPacket.setPacketSerialNumber(mFullPackage.getPacketSerialNumber());
            commandPacket.setAckFrame(true);
            // The 9-byte ack is 0x7B, the same 4-byte header constant as CommandPacket.wrapBytes,
            // the echoed command id, 0x99, and a zero length. It has no checksum or 0x7D trailer.
            byte[] ackData = ByteBuffer.allocate(9).put((byte)0x7B).putInt(17826080).put((byte)mFullPackage.getBasicCommand().getCommandId()).put((byte)0x99).putShort((short) 0).array();
            commandPacket.setPayload(ackData);
            // The ack is tagged with the received command, so the write queue associates it with
            // that command.
            commandPacket.setCommand((BloodSugarCommand) mFullPackage.getBasicCommand());
            writeValue(commandPacket, null);
        }
    }

    public int getTotalLength(int length, LLFrame mParser, UUID characteristicId) {
        // The assembled length is ignored; the total comes from the header parsed in the first
        // frame, less the trailer (4-byte checksum and 0x7D).
        return  mParser.getTotalLength() - getDeleteCount();
    }

    @Override
    public void afterAccept(BloodSugarDevice bloodSugarDevice, CommandPacket fullPackage) {

    }


    public void writeValue(CommandPacket command, CountDownLatch countDownLatch) {
        List<PacketParser> packetList = new ArrayList<>();
        PacketParser packet = null;
        // split the payload into frames of at most 19 bytes
        int count = (int) (Math.ceil(command.getPayload().length / 19.0));

        for (int i = 0; i < count; i++) {
            packet = new PacketParser();
            // A 30-byte payload gives count 2 and frames of 19 and 11 bytes. An empty payload
            // gives count 0, and a request with no frames is still enqueued.
            int endIndex = Math.min((i * 19) + 19, command.getPayload().length);
            int dataLenth = endIndex - (i * 19);
            ByteBuffer data = ByteBuffer.allocate(dataLenth);
            data.put(command.getPayload(), i * 19, dataLenth);
            packet.setPayload(data.array());
            packet.setFrameSerialNumber(i);
            packetList.add(packet);
        }
        // Writes always use the DATA service's write characteristic.
        BluetoothGattCharacteristic writeCharacteristic = peripheral.getWriteCharacteristic(GattService.DATA);
        CommandCache request = new CommandCache(writeCharacteristic, packetList, command.getBasicCommand(), countDownLatch);
        super.writeCommand(request);

    }

    public int getDeleteCount() {
        return 5;
    }

    public boolean needSplitFrame() {
        return true;
    }

}
