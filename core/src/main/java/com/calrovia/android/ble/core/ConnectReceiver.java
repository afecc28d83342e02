/*
 * Listens to adapter state and ACL link broadcasts, and serialises outgoing connections so that
 * one MAC is in progress at a time. add queues a MAC once, and connect starts the head of the
 * queue through its Peripheral. An ACL-connected broadcast frees the slot and starts the next MAC.
 * When the adapter begins turning off, the manager is told the disconnect was user-initiated and
 * the queue is cleared. When it is back on, bonded devices are reconnected after two seconds.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ConnectReceiver extends BroadcastReceiver {
    /**
     * Static, so it is shared by every receiver instance. It starts at 0, which matches no adapter
     * state constant, so the first state broadcast is always handled.
     */
    static private int lastBluetoothState;
    /**
     * The head of the queue is the MAC being connected; it stays queued until remove drops it.
     */
    private Queue<String> connectQueue = new LinkedBlockingQueue<>();
    /**
     * An empty string means no connection is in progress.
     */
    private String currentMac = "";

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are ignored.
        if (action == null || action.length() == 0) {
            return;
        }

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            Log.i(EventType.NOR, "bluetooth state : " + state);
            // Repeated broadcasts of the same state are skipped, so the reconnect timer is not
            // scheduled twice for one power-on.
            if (lastBluetoothState == state) {
                Log.i(EventType.NOR, "bluetooth state  same state: " + state);
                return;
            }
            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                BleDeviceManager.getDefaultManager().markUserDisconnect();
                release();
            }
            if (state == BluetoothAdapter.STATE_ON) {
                Log.i(EventType.NOR, "bluetooth is on");
                // Give the adapter a moment to settle before reconnecting bonded devices
                Observable.timer(2000, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(Schedulers.io())
                        .subscribe(aLong -> {
                            Log.i(EventType.NOR, "bluetooth is on and start connect");
                            BleDeviceManager.getDefaultManager().connectBondedDevices();
                        });
            }
            lastBluetoothState = state;
        }
        // currentMac is cleared only when this ACL event is for the device in progress; another
        // device is just dropped from the queue. Then the next queued MAC is started.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
            // The device extra is cast without a null check, so an ACL broadcast lacking
            // EXTRA_DEVICE throws here.
            String mac = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress();
            Log.i(EventType.NOR, mac, mac + " acl connected");
            if (mac.equalsIgnoreCase(currentMac)) {
                this.remove(mac);
            } else {
                connectQueue.remove(mac);
            }
            // Called whether or not the event matched, so the queue advances once the in-progress
            // MAC is cleared.
            this.connect();
            Peripheral peripheral = BleDeviceManager.getDefaultManager().getPeripheral(mac);
            if (peripheral != null) {
            }

        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
            String mac = ((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)).getAddress();
            Log.i(EventType.NOR, mac, mac + " acl disconnected");

        }
    }

    /**
     * Only queues the MAC; nothing is connected until connect() is called.
     */
    public void add(String deviceMac) {
        if (!connectQueue.contains(deviceMac)) {
            connectQueue.add(deviceMac);
        }
    }

    /**
     * With queue [A, B] and no MAC in progress, A becomes current and its Peripheral connects;
     * further calls return early until an ACL event for A clears it. If A has no Peripheral, it is
     * dropped and the call recurses to B, at most once per queued MAC.
     */
    public void connect() {
        if (connectQueue.isEmpty()) {
            Log.w(EventType.BLE, "connect queue:" + connectQueue);
            return;
        }
        if (currentMac != null && !currentMac.isEmpty()) {
            Log.w(EventType.BLE, "currentProcessMac:" + this.currentMac);
            return;
        }
        // peek rather than poll keeps the MAC queued, so add will not enqueue it a second time
        // while it is in progress.
        currentMac = connectQueue.peek();
        Log.i(EventType.NOR, currentMac, "start connect mac : " + currentMac);
        Peripheral peripheral = BleDeviceManager.getDefaultManager().getPeripheral(currentMac);
        if (peripheral != null) {
            peripheral.connect();
        } else {
            connectQueue.remove(currentMac);
            currentMac = "";
            connect();
        }
    }

    /**
     * Clears the in-progress slot whichever MAC is passed, then drops that MAC from the queue.
     */
    public void remove(String deviceMac) {
        currentMac = "";
        connectQueue.remove(deviceMac);
    }

    public void release() {
        currentMac = "";
        connectQueue.clear();
    }
}
