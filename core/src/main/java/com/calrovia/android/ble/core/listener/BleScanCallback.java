/*
 * Turns results from both Android BLE scan callback styles, the ScanCallback API and the older
 * LeScanCallback, into one RxJava stream of Peripheral objects. Each result goes through
 * PeripheralFactory.create and is pushed with onNext only when the factory returns non-null.
 * Nothing is emitted while the emitter is null, so setEmitter can swap the stream or detach it.
 * Scan failures are only logged.
 */
package com.calrovia.android.ble.core.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.PeripheralFactory;

import io.reactivex.ObservableEmitter;

import java.util.List;

/**
 * @Description BLE 扫描监听
 */
public class BleScanCallback extends ScanCallback implements BluetoothAdapter.LeScanCallback {

    /**
     * Receives every parsed peripheral; while it is null, both scan paths return before parsing.
     */
    private ObservableEmitter<Peripheral> emitter;

    public BleScanCallback(ObservableEmitter<Peripheral> emitter) {
        this.emitter = emitter;
    }

    public void setEmitter(ObservableEmitter<Peripheral> emitter) {
        this.emitter = emitter;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // On this path a result whose device has no advertised name is dropped before parsing;
        // onLeScan has no such name check.
        if (emitter == null || null == result.getDevice().getName()) {
            return;
        }
        Peripheral peripheral = PeripheralFactory.create(result);
        if (peripheral != null) {
            emitter.onNext(peripheral);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (emitter == null) {
            return;
        }
        Peripheral peripheral = PeripheralFactory.create(device, rssi, scanRecord);
        if (peripheral != null) {
            emitter.onNext(peripheral);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Log.i(EventType.NOR, "onScanFailed: " + errorCode);
        // A registration failure gets a second log entry saying Bluetooth needs restarting.
        if(errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            Log.i(EventType.NOR,"当前app无法注册蓝牙， 需要重启蓝牙");
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        // Batch results are only passed to the superclass; none reach the emitter.
        super.onBatchScanResults(results);
    }
}
