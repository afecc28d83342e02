/*
 * Keeps a set of connection-state listeners and fans each state change out to them on the Android
 * main thread. When a device reaches CONNECTED, its bind record is saved first.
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

    /**
     * A HashSet, so a receiver registered twice is still notified only once per change.
     */
    private Set<ConnectionStateReceiver> connectionStatusReceivers = new HashSet<>();

    /**
     * saveBindIfNecessary runs on the caller's thread. Listener calls are scheduled on the main
     * thread, so they may run after this method returns.
     */
    public void updateConnectStatus(String mac, ConnectionState newStatus) {
        if (newStatus == ConnectionState.CONNECTED) {
            BleDeviceManager.getDefaultManager().saveBindIfNecessary(mac);
        }

        Observable.fromIterable(connectionStatusReceivers)
                .subscribeOn(AndroidSchedulers.mainThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((receiver) -> receiver.onConnectionStateChange(mac, newStatus));
    }


    public void register(ConnectionStateReceiver receiver) {
        // Null receivers are ignored here, as they are in unRegister.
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
