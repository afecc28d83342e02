/*
 * Opens a GATT connection to a device and, once connected, moves on with the request queue and
 * service setup. With Bluetooth off it only calls doNextRequest and returns. Otherwise an
 * Observable subscribed on an io thread stores its emitter on the device, then either reconnects
 * the existing gatt or closes it and calls connectGatt. Each BluetoothGatt later pushed through
 * that emitter does four things: it removes the current request, starts the next one on a new
 * thread, caches the device info, and enables or reads the characteristics.
 */
package com.calrovia.android.ble.core.workflow;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import com.calrovia.android.ble.core.BluetoothClient;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.listener.DefaultBluetoothGattCallback;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.utils.Log;
import com.calrovia.android.ble.core.utils.PreferenceUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

@Process(Workflow.CONNECT_DEVICE)
public class ConnectProcessor extends IProcessor {

    @Override
    public void doWorkflow(BleDevice bleDevice, Frame data) {
        if (!BluetoothClient.getClient().isBluetoothEnabled()) {
            // The next request is started even though no connection is attempted, so the ones
            // after it are not held up.
            Observable.create(e -> {
                BleDevice.doNextRequest(null);
            }).subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .subscribe();
            return;
        }
        Disposable disposable = Observable.create(e -> {
            bleDevice.setConnectEmitter(e);
            BluetoothGatt gatt = bleDevice.getGatt();
            if (gatt != null) {
                // Example: the first call finds no gatt and sets initConnect. A second call on a
                // non-blood-pressure device reconnects the same gatt after 200 ms and clears the
                // flag. A third call closes and recreates the gatt. Blood-pressure devices always
                // take the recreate path.
                if (bleDevice.isInitConnect() && bleDevice.getDeviceInfo().getDeviceType() != DeviceType.BloodPressure) {
                    //have been connected before
                    Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(t -> gatt.connect());
                    bleDevice.setInitConnect(false);
                    return;
                }
                //connect again
                gatt.close();
                try {
                    // The 200 ms pause blocks only the io thread; an interruption is ignored and
                    // the new connection still goes ahead.
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                }
            }
            bleDevice.setUserDisconnect(false);
            bleDevice.setInitConnect(true);
            BluetoothGatt bluetoothGatt = bleDevice.getBluetoothDevice()
                    .connectGatt(ApplicationContext.context, false, new DefaultBluetoothGattCallback(bleDevice), BluetoothDevice.TRANSPORT_LE);
            bleDevice.setGatt(bluetoothGatt);
        }).doOnNext(v -> {
            // doOnNext sits before observeOn, so it runs on whichever thread pushes to the stored
            // emitter. A value that is not a BluetoothGatt throws ClassCastException here.
            BluetoothGatt gatt = (BluetoothGatt) v;
            BleDevice.doRemoveCurrentRequest(bleDevice);
            Observable.create(e -> {
                BleDevice.doNextRequest(null);
            }).subscribeOn(Schedulers.newThread())
                    .observeOn(Schedulers.newThread())
                    .subscribe();
            PreferenceUtils.cacheDeviceInfo(bleDevice.getId(), bleDevice.getDeviceInfo());
            if (bleDevice.getBluetoothGattAttributes().getEnableCharacteristics().size() == 0) {
                Log.e("没有发现任何服务！");
                gatt.disconnect();
                return;
            }
            if (bleDevice.getDeviceInfo().isReaded()) {
                bleDevice.getBluetoothGattAttributes().enable();
            } else {
                bleDevice.getBluetoothGattAttributes().read();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe();
        bleDevice.addDisposable(disposable);
    }
}
