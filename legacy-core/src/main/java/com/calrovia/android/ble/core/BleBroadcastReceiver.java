/*
 * Tracks Bluetooth adapter state broadcasts and acts only when the reported state differs from the
 * last one seen. When the adapter is turning off or off, it marks the shared device manager as
 * user-disconnected. When the adapter comes on, it asks the manager to reconnect bonded devices
 * two seconds later on a background thread.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.utils.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

public class BleBroadcastReceiver extends BroadcastReceiver {
    /**
     * Static, so the last state outlives any single receiver instance; it starts as the Java
     * default 0 until the first state broadcast is stored.
     */
    private static int currentBluetoothState;


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored before logging.
        if (action == null || action.length() == 0) {
            return;
        }
        Log.i(action);

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // A repeated broadcast of the same state is dropped, so the disconnect mark or
            // reconnect runs once per actual change.
            if (currentBluetoothState == bluetoothState) {
                return;
            }
            if (bluetoothState == BluetoothAdapter.STATE_OFF || bluetoothState == BluetoothAdapter.STATE_TURNING_OFF) {
                // 蓝牙将要关闭或者已经关闭， 会断开连接， 重置断开状态
                BleDeviceManager.getDefaultManager().markUserDisconnect();
            }
            if (bluetoothState == BluetoothAdapter.STATE_ON) {
                // 蓝牙打开后延迟2秒重连已绑定的设备
                Observable.timer(2000, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(Schedulers.io()).
                        subscribe(aLong -> {
                            BleDeviceManager.getDefaultManager().connectBondedDevices();
                        });
            }
            // Updated only after handling, and only for state-change intents, so other actions
            // never touch it.
            currentBluetoothState = bluetoothState;
        }
    }
}
