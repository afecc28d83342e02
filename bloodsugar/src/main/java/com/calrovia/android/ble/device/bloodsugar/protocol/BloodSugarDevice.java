/*
 * Represents one meter for the core: it starts the connect read-out after notifications are
 * enabled and writes configs as framed packets through PacketWriter.
 */
package com.calrovia.android.ble.device.bloodsugar.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Service;

import java.util.concurrent.CountDownLatch;

public class BloodSugarDevice extends Peripheral<PacketWriter> {

    public BloodSugarDevice(ScanResult scanResult) {
        super(scanResult);
    }

    public BloodSugarDevice(String address) {
        super(address);
    }

    public BloodSugarDevice(BluetoothDevice device, int rssi, byte[] scanRecord){
        super(device, rssi, scanRecord);
    }

    public boolean isAllowAutoConnect() {
        return false;
    }


    // starts the read sequence by requesting the serial number
    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        CommandPacket commandPacket = new CommandPacket();
        commandPacket.setCommand(BloodSugarCommand.SN_READ);
        commandPacket.wrapBytes(null);
        // SN_READ is the first link; the replies in BloodSugarCommand carry the chain on to the
        // clock write.
        PacketWriter writer = getlLayer();
        writer.writeValue(commandPacket, null);
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch countDownLatch) {
            CommandPacket commandPacket = new CommandPacket();
            // The config must carry a BloodSugarCommand, or the cast throws ClassCastException;
            // its buffer becomes the frame body.
            commandPacket.setCommand((BloodSugarCommand) config.getCommand());
            commandPacket.wrapBytes(config.createBuffer());
            // The serial number byte 0x7B matches the one PacketParser records for received header
            // frames.
            commandPacket.setPacketSerialNumber(new byte[]{0x7b});
            commandPacket.setAckFrame(false);
            // The latch goes with the write request to the layer; syncData passes it as null.
            getlLayer().writeValue(commandPacket, countDownLatch);
    }


    public Service getService() {
        return GattService.PROTOCOL;
    }

    public String getProtocolType() {
        return "A10";
    }
}
