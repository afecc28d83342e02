/*
 * Listens for system Bluetooth broadcasts and feeds BLE connection attempts through a queue of MAC
 * addresses, one at a time. Adapter state events are compared with the last state seen. Turning
 * off marks a user disconnect in BleDeviceManager and empties the queue. Turning on schedules a
 * bonded-device reconnect two seconds later. Callers queue MACs with add and start work with
 * connect, and an ACL-connected broadcast for a MAC takes it off the queue and moves on to the
 * next entry.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.Log;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.calrovia.android.ble.core.log.EventType.NOR;

/**
 * description: system level ble connection receiver
 */

public class BleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds MACs waiting for a connection attempt. The head stays queued while it is being
     * connected and leaves only through remove, a turning-off event, or having no peripheral in
     * connect.
     */
    private Queue<String> connectQueue = new LinkedBlockingQueue<>();
    /**
     * An empty string or null means no attempt is in progress. Any other value stops connect from
     * starting another one.
     */
    private String currentProcessMac;
    /**
     * Static, so the last adapter state seen is shared by every receiver instance. It starts at
     * the int default and is updated after each state event that is not a repeat.
     */
    private static int currentBluetoothState;

    public BleBroadcastReceiver() {
        currentProcessMac = "";
    }

    @Override
    public void onReceive(Context context, Intent intent) {


        String action = intent.getAction();

        if (action == null || action.length() == 0) {
            return;
        }

        if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // same state event ?
            Log.i(NOR, "bluetooth state : " + state);
            // Repeated broadcasts of the same state return here, so the reconnect below is
            // scheduled once for each change to on.
            if (currentBluetoothState == state) {
                Log.i(NOR, "bluetooth state  same state: " + state);
                return;
            }
            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                // turning off, then cancel all task.
                BleDeviceManager.getDefaultManager().markUserDisconnect();
                // clear up ble connect queue
                connectQueue.clear();
            }
            // When the adapter comes on, connectBondedDevices runs on an io thread after a 2000 ms
            // timer instead of at once.
            if (state == BluetoothAdapter.STATE_ON) {
                // bluetooth is on, then do connect
                Log.i(NOR, "bluetooth is on");

                // delay 2 seconds start connect
                Observable.timer(2000, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(Schedulers.io())
                        .subscribe(aLong -> {
                            Log.i(NOR, "bluetooth is on and start connect");
                            BleDeviceManager.getDefaultManager().connectBondedDevices();
                        });
            }
            currentBluetoothState = state;
        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String mac = bluetoothDevice.getAddress();
            Log.i(NOR, mac, mac + " acl connected");
            // The connected MAC leaves the queue and the in-progress marker is cleared, so the
            // connect call that follows starts the next queued MAC.
            remove(mac);
            connect();
            BleDeviceManager.getDefaultManager().getPeripheral(mac);
        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
            BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String mac = bluetoothDevice.getAddress();
            Log.i(NOR, mac, mac + " acl disconnected");

        }
    }

    /**
     * add mac to ble connection queue.
     *
     * @param mac mac
     */
    public void add(String mac) {
        // Duplicates are ignored, so a MAC is queued at most once. Adding does not start a
        // connection by itself.
        if (!connectQueue.contains(mac)) {
            connectQueue.add(mac);
        }
    }


    /**
     * connect from queue.
     */
    public void connect() {
        if (connectQueue.isEmpty()) {
            return;
        }
        // Only one MAC is processed at a time. Later calls wait until remove clears the marker.
        if (!(currentProcessMac == null || currentProcessMac.isEmpty())) {
            // a connection is in progress, do nothing
            return;
        }
        // get from head
        currentProcessMac = connectQueue.peek();

        Log.i(NOR, currentProcessMac, "start connect mac : " + currentProcessMac);

        // If the lookup gives null, the MAC is dropped and connect recurses. For a queue [A, B]
        // where A has no peripheral, A is removed and B is started in the same call. If no entry
        // has a peripheral, the recursion empties the queue and returns.
        Peripheral peripheral = BleDeviceManager.getDefaultManager().getPeripheral(currentProcessMac);
        if (peripheral != null) {
            peripheral.connect();
        }else {
            // no peripheral for this mac, drop it and try the next one
            connectQueue.remove(currentProcessMac);
            currentProcessMac = "";
            connect();
        }
    }



    /**
     * Clears the in-progress marker whatever MAC is passed, so connect can start the queue head
     * even if a different MAC was being processed.
     */
    public void remove(String mac) {
        currentProcessMac = "";
        connectQueue.remove(mac);
    }

}
