/*
 * Disconnects a device on an io thread. It flags the disconnect as user-initiated, clears
 * initConnect and disconnects the gatt. If the system still reports the device connected it stops
 * there, keeping the gatt and leaving the request queue alone. Otherwise it closes and drops the
 * gatt, removes the device's current request and starts the next one.
 */
package com.calrovia.android.ble.core.workflow;

import android.bluetooth.BluetoothGatt;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.utils.Log;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

@Process(Workflow.DISCONNECT_DEVICE)
public class DisconnectProcessor extends IProcessor {

    @Override
    public void doWorkflow(BleDevice bleDevice, Frame data) throws IllegalStateException {
        Disposable disposable = Observable.create((ObservableEmitter<Void> e) -> {
            BluetoothGatt gatt = bleDevice.getGatt();
            bleDevice.setUserDisconnect(true);
            // Clearing initConnect makes a later connect on a kept gatt close and recreate it
            // rather than reconnect it.
            bleDevice.setInitConnect(false);
            Log.i("Disconnecting...,mac = " + bleDevice.getDeviceInfo().getMac());
            if (gatt != null) {
                gatt.disconnect();
                if (bleDevice.isSystemConnected()) {
                    return;
                }
                gatt.close();
                bleDevice.setGatt(null);
            }
            BleDevice.doRemoveCurrentRequest(bleDevice);
            BleDevice.doNextRequest(null);
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe();
        bleDevice.addDisposable(disposable);
    }
}
