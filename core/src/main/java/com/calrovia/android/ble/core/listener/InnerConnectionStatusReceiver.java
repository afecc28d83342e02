/*
 * Fans out connection-state changes for a MAC address to every registered ConnectionStateReceiver
 * on the Android main thread. On CONNECTED it first asks BleDeviceManager's default manager to
 * save the bind if necessary. CONNECTING is never forwarded. Receivers live in a HashSet, so
 * registering the same receiver twice keeps one entry, and null is ignored by both register and
 * unRegister.
 */
package com.calrovia.android.ble.core.listener;

import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.ConnectionStateReceiver;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashSet;
import java.util.Set;

public class InnerConnectionStatusReceiver {

    private Set<ConnectionStateReceiver> connectionStatusReceivers = new HashSet<>();

    public void updateConnectStatus(String mac, ConnectionState newStatus) {
        // The bind is saved before any receiver is told, so receivers reacting to CONNECTED see it
        // already stored.
        if (newStatus == ConnectionState.CONNECTED) {
            BleDeviceManager.getDefaultManager().saveBindIfNecessary(mac);
        }

        if (newStatus == ConnectionState.CONNECTING) {
            return;
        }
        // Each receiver is called in set iteration order; subscribing and observing on the main
        // thread means the callbacks run there, not on the caller's thread.
        Observable.fromIterable(connectionStatusReceivers)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(receiver -> receiver.onConnectionStateChange(mac, newStatus));
    }

    public void register(ConnectionStateReceiver receiver) {
        if (receiver == null) {
            return;
        }
        connectionStatusReceivers.add(receiver);
    }

    public void unRegister(ConnectionStateReceiver receiver) {
        if (receiver == null) {
            return;
        }
        connectionStatusReceivers.remove(receiver);
    }
}
