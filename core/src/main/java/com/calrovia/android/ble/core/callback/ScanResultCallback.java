/*
 * Adapts both the Lollipop-and-later ScanCallback and the legacy LeScanCallback into BleDevice
 * items pushed into whichever emitter is currently set. Each result is turned into a device by
 * DeviceFactory, and results are dropped whenever no emitter is set or the factory returns null.
 */
package com.calrovia.android.ble.core.callback;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.util.DeviceFactory;

import io.reactivex.ObservableEmitter;

import java.util.List;

public class ScanResultCallback extends ScanCallback implements BluetoothAdapter.LeScanCallback {

    private ObservableEmitter<BleDevice> emitter;

    public ScanResultCallback(ObservableEmitter<BleDevice> emitter) {
        this.emitter = emitter;
    }

    public void setEmitter(ObservableEmitter<BleDevice> emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Results for devices with no advertised name are skipped on this path, while the legacy
        // onLeScan path passes them to the factory.
        if (emitter != null && result.getDevice().getName() != null) {
            BleDevice bleDevice = DeviceFactory.create(result);
            if (bleDevice == null) {
                return;
            }
            emitter.onNext(bleDevice);
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batched results are not converted or emitted; only the base behaviour runs.
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Logger.i(LogCategory.NOR, "onScanFailed: " + errorCode);
        // A registration failure is only logged; the scanning flag in BleClient is not reset here.
        if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            Logger.i(LogCategory.NOR, "当前app无法注册蓝牙， 需要重启蓝牙");
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // DeviceFactory receives the raw RSSI and advertisement bytes here instead of a
        // ScanResult.
        if (emitter != null) {
            BleDevice bleDevice = DeviceFactory.create(device, rssi, scanRecord);
            if (bleDevice != null) {
                emitter.onNext(bleDevice);
            }
        }
    }
}
