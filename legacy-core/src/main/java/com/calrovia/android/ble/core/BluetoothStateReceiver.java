/*
 * Reacts to Bluetooth adapter state and ACL link broadcasts, and keeps a queue that connects
 * devices one at a time. When Bluetooth turns off, it marks a user disconnect in BleDeviceManager
 * and clears the queue. When it turns on, it asks the manager to reconnect bonded devices after 2
 * seconds. add queues MACs without duplicates, and connect starts the head of the queue only when
 * no connection is in progress. An ACL-connected broadcast frees the slot and advances to the next
 * MAC.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.util.Logger;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothStateReceiver extends BroadcastReceiver {

    /**
     * Static, so a repeated state broadcast is ignored across receiver instances; it starts at 0
     * before the first broadcast.
     */
    private static int lastBluetoothState;
    /**
     * FIFO of MACs waiting to connect; the head stays queued while it is currentMac.
     */
    private Queue<String> pendingMacs = new LinkedBlockingQueue<>();
    /**
     * An empty string means no connection is in progress, which lets connect start the head of the
     * queue.
     */
    private String currentMac = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null || action.length() == 0) {
            return;
        }
        Logger.i(action);
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equalsIgnoreCase(action)) {
            // A broadcast without the extra yields Integer.MIN_VALUE, which matches no state
            // handled below.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
            Logger.i("bluetooth state : " + state);
            if (lastBluetoothState == state) {
                Logger.i("bluetooth state  same state: " + state);
                return;
            }
            //蓝牙关闭
            if (state == BluetoothAdapter.STATE_TURNING_OFF) {
                BleDeviceManager.getDefaultManager().markUserDisconnect();
                pendingMacs.clear();
                currentMac = "";
            }
            //蓝牙打开
            if (state == BluetoothAdapter.STATE_ON) {
                // The bonded-device reconnect waits 2000 ms on a new thread and then runs on the
                // io scheduler.
                Observable.timer(2000, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.newThread())
                        .observeOn(Schedulers.io())
                        .subscribe(aLong -> BleDeviceManager.getDefaultManager().connectBondedDevices());
            }
            lastBluetoothState = state;

        }
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equalsIgnoreCase(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String mac = device.getAddress();
            Logger.i(mac + " acl connected");
            // remove clears currentMac whatever MAC it held, so the following connect call moves
            // on to the current head of the queue.
            remove(mac);
            connect();
            DeviceConnection bleDevice = BleDeviceManager.getDefaultManager().getPeripheral(mac);
            if (bleDevice != null) {
            }

        }
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            String mac = device.getAddress();
            Logger.i(mac + " acl disconnected");


        }
    }

    /**
     * 等待连接队列
     **/
    public void add(String mac) {
        // Skips a MAC already waiting, so each MAC appears at most once.
        if (!pendingMacs.contains(mac)) {
            pendingMacs.add(mac);
        }
    }

    /**
     * 执行连接
     **/
    public void connect() {
        if (pendingMacs.isEmpty()) {
            return;
        }
        if (currentMac != null && !currentMac.isEmpty()) {
            return;
        }
        // peek, not poll: the MAC stays queued until remove takes it out after its ACL connection
        // arrives.
        currentMac = pendingMacs.peek();
        Logger.i("start connect mac : " + currentMac);
        DeviceConnection bleDevice = BleDeviceManager.getDefaultManager().getPeripheral(currentMac);
        if (bleDevice != null) {
            bleDevice.connect();
        } else {
            // A MAC with no known peripheral is dropped, and the recursive call tries the next
            // one. The recursion ends when the queue is empty or a known peripheral is found.
            pendingMacs.remove(currentMac);
            currentMac = "";
            connect();
        }
    }

    public void remove(String mac) {
        // Frees the connection slot even when the MAC was never queued.
        currentMac = "";
        pendingMacs.remove(mac);
    }
}
