/*
 * Fans connection state changes out to a set of registered receivers on the Android main thread. A
 * CONNECTED change first asks the manager to save the binding, and CONNECTING changes are never
 * delivered to receivers.
 */
package com.calrovia.android.ble.core.callback;

import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.ConnectionStateReceiver;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.HashSet;
import java.util.Set;

public class ConnectionStateNotifier {

    private Set<ConnectionStateReceiver> receivers;

    public ConnectionStateNotifier() {
        receivers = new HashSet<>();
    }

    /**
     * Receivers are iterated through an Observable scheduled on the main thread, so delivery
     * happens asynchronously even when this method is called on that thread.
     */
    public void updateConnectStatus(String address, ConnectionState state) {
        if (state == ConnectionState.CONNECTED) {
            BleDeviceManager.getDefaultManager().saveBindIfNecessary(address);
        }
        if (state == ConnectionState.CONNECTING) {
            return;
        }
        Observable.fromIterable(receivers)
            .subscribeOn(AndroidSchedulers.mainThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(r -> r.onConnectionStateChange(address, state));
    }

    /**
     * The HashSet ignores a receiver that is registered twice, and null is ignored, so each
     * receiver is notified once per change.
     */
    public void register(ConnectionStateReceiver receiver) {
        if (receiver == null) {
            return;
        }
        this.receivers.add(receiver);
    }

    public void unRegister(ConnectionStateReceiver receiver) {
        if (receiver == null) {
            return;
        }
        this.receivers.remove(receiver);
    }
}
