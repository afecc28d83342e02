/*
 * Represents one medicine-kit peripheral. Once a descriptor write completes, it starts the
 * handshake by sending CHECK_CODE_REQ, and the reply drives the MedicalCommand chain. It also
 * sends config packets through its MedicalLayer. The clock latch it stores is read by
 * MedicalCommand.CLOCK_SET_RES, which releases it when the device answers.
 */
package com.calrovia.android.ble.device.medicalkit.protocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.device.medicalkit.model.config.MedicineClock;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public  class MedicalDevice extends Peripheral<MedicalLayer> {


    /**
     * Holds the latch from the latest clock config; each clock update replaces the previous one.
     */
    public CountDownLatch setClockReceiver;

    public MedicalDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        super(bluetoothDevice, rssi, scanRecord);
        // Only this constructor assigns a MedicalLayer here.
        this.lLayer = new MedicalLayer(this);
    }

    public MedicalDevice(String id) {
        super(id);

    }

    public MedicalDevice(ScanResult scanResult) {
        super(scanResult);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        MedicalPacket packet = new MedicalPacket();
        packet.setCommand(MedicalCommand.CHECK_CODE_REQ);
        // 16-byte check code expected by the device
        packet.wrapBytes(ByteBuffer.allocate(16).put(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
        getlLayer().writeValue(packet, null);
    }

    /**
     * Sends one config packet. For a clock the caller's latch is released by the device's clock
     * reply; for any other config by the write queue once the packet is written.
     */
    public void updateConfig(AbstractConfig config, CountDownLatch setClockReceiver) {
        if(config instanceof MedicineClock){
            this.setClockReceiver=setClockReceiver;
        }
        MedicalPacket packet = new MedicalPacket();
        // The config's command must be a MedicalCommand, or this cast throws ClassCastException.
        packet.setCommand((MedicalCommand) config.getCommand());
        packet.wrapBytes(config.createBuffer());
        packet.setAckFrame(false);
        // Clock writes pass null, so their latch waits for the device's reply rather than for the
        // write.
        getlLayer().writeValue(packet, config instanceof MedicineClock ? null : setClockReceiver);

    }


    @Override
    public Service getService() {
        return MedicalService.PROTOCOL;
    }

    @Override
    public String getProtocolType() {
        // A fixed protocol tag for this peripheral type.
        return "A8";
    }

    public CountDownLatch getSetClockReceiver() {
        return setClockReceiver;
    }
}
