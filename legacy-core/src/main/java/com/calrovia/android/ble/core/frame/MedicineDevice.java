/*
 * Connection whose writes all go through its own MedicineLayer, which targets the MEDICINE_BOX
 * write characteristic and is created in each constructor. A failed descriptor write starts the
 * check-code exchange that MedicineCommand continues. Clock configs park the caller's latch here
 * until CLOCK_SET_RES releases it.
 */
package com.calrovia.android.ble.core.frame;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.application.model.config.MedicineClock;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.AbstractConfig;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class MedicineDevice extends DeviceConnection<MedicineLayer> {

    /**
     * Latch of the most recent clock config write. A later clock config replaces it, and it stays
     * null until the first one.
     */
    public CountDownLatch setClockReceiver;

    public MedicineDevice(ScanResult scanResult) {
        super(scanResult);
        layer = new MedicineLayer(this);
    }

    public MedicineDevice(String macAddress) {
        super(macAddress);
        layer = new MedicineLayer(this);
    }

    public MedicineDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        super(bluetoothDevice, rssi, scanRecord);
        layer = new MedicineLayer(this);
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onDescriptorWriteFailed(BluetoothGattDescriptor descriptor) {
        // Opens the exchange with a CHECK_CODE_REQ carrying a 16-byte block. The CHECK_CODE_RES
        // that answers it decides whether the link stays up.
        CommandFrame request = new CommandFrame();
        request.setCommand(MedicineCommand.CHECK_CODE_REQ);
        // 16-byte check code expected by the device (placeholder)
        request.wrapBytes(ByteBuffer.allocate(16).put(new byte[16]));
        layer.writeValue(request, null);
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch response) {
        // Only clock configs keep the latch, which CLOCK_SET_RES counts down. Any other config
        // hands it to the write queue, which counts it down once the write is done.
        if (config instanceof MedicineClock) {
            this.setClockReceiver = response;
        }
        CommandFrame request = new CommandFrame();
        request.setCommand((MedicineCommand) config.getCommand());
        request.wrapBytes(config.createBuffer());
        request.setAckFrame(false);
        getlLayer().writeValue(request, config instanceof MedicineClock ? null : response);
    }

    public CountDownLatch getSetClockReceiver() {
        return setClockReceiver;
    }

}
