/*
 * BLE peripheral for the A6 scale that routes configuration and Wi-Fi requests to the A6 link
 * layer and to command actions. updateConfig turns a config into a protocol frame written through
 * A6LLayer. Each Wi-Fi method except resetWifi stores a result callback, then triggers a
 * BleWifiCommand action; the stored consumers are exposed through getters. Device registration
 * starts after a descriptor write when the device reports it is not registered.
 */
package com.calrovia.android.ble.device.fatscale.a6;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiInfo;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

public class A6Peripheral extends Peripheral<A6LLayer> {
    private byte[] validationCode;
    private A6Command.AuthInitForA6 authInitForA6;
    /**
     * Callback for Wi-Fi scan results, replaced by each scanWifi call made while connected.
     */
    private Consumer<WifiInfo> wifiInfoConsumer;
    /**
     * Callback for Wi-Fi connection state, shared by configWifi and getWifiConnectStatus, so the
     * later call replaces the earlier one.
     */
    private Consumer<WifiConnectState> wifiConnectStateConsumer;
    private int bpSyncUserNo;

    public A6Peripheral(ScanResult scanResult) {
        super(scanResult);
    }

    public A6Peripheral(String mac) {
        super(mac);
    }

    public A6Peripheral(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        super(bluetoothDevice, rssi, scanRecord);
    }

    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        // Any register status other than 1 starts registration, running the device-ID action with
        // no frame.
        if (deviceInfo.getRegisterStatus() != 1) {
            Log.i(EventType.NOR, getId(), "no device id, start registry");
            A6Command.DEVICE_REGISTE_DEVICE_ID.getAction().doAction(null, this);
        }
    }

    public boolean isAllowAutoConnect() {
        return false;
    }

    public void updateConfig(AbstractConfig abstractConfig, CountDownLatch countDownLatch) {
        A6TLFrame a6TLFrame = new A6TLFrame();
        a6TLFrame.setCommand((A6Command) abstractConfig.getCommand());
        ByteBuffer byteBuffer = abstractConfig.createBuffer();
        // The command value is prefixed to the config buffer, and the frame is marked non-ack so
        // writeValue splits it and adds a CRC when it is long.
        a6TLFrame.wrapBytes(byteBuffer);
        a6TLFrame.setAckFrame(false);
        getlLayer().writeValue(a6TLFrame, countDownLatch);
    }

    public void scanWifi(Consumer<WifiInfo> callback) {
        // Scans only while fully connected; otherwise the callback is not stored and nothing is
        // sent.
        if (connectionState != ConnectionState.CONNECTED) {
            return;
        }
        this.wifiInfoConsumer = callback;
        DataAction action = BleWifiCommand.PDU_TYPE_CMD_SCAN_REQ.getAction();
        // A command without an action is skipped silently.
        if (action != null) {
            action.doAction(null, this);
        }
    }

    public void configWifi(byte[] bssid, String password, int apConnectStatus, Consumer<WifiConnectState> callback) {
        this.wifiConnectStateConsumer = callback;
        // The password is encoded with the platform default charset.
        final byte[] passwordBytes = password.getBytes();
        // Layout, little-endian: command (2), body length (2), bssid, connect status (1), password
        // length (1), password. The fixed 12 bytes and the length 8 + n count on a 6-byte bssid;
        // with password "abc" the buffer is 15 bytes and the length field is 11.
        final ByteBuffer bf = ByteBuffer.allocate(12 + passwordBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) BleWifiCommand.PDU_TYPE_CMD_CONNECT_REQ.getCommandValue())
                .putShort((short) (8 + passwordBytes.length))
                .put(bssid)
                .put((byte) apConnectStatus)
                .put((byte) passwordBytes.length)
                .put(passwordBytes);

        A6TLFrame a6TLFrame = new A6TLFrame();
        // The packet is set as the raw payload, already carrying its own header, rather than
        // wrapped with an A6Command value.
        a6TLFrame.setPayload(bf.array());
        DataAction action = BleWifiCommand.PDU_TYPE_CMD_CONNECT_REQ.getAction();
        if (action != null) {
            action.doAction(a6TLFrame, this);
        }
    }

    public void getWifiConnectStatus(Consumer<WifiConnectState> callback) {
        this.wifiConnectStateConsumer = callback;
        DataAction action = BleWifiCommand.PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS.getAction();
        if (action != null) {
            action.doAction(null, this);
        }
    }

    public void resetWifi() {
        DataAction action = BleWifiCommand.PDU_TYPE_RESET_WIFI_REQ.getAction();
        if (action != null) {
            action.doAction(null, this);
        }
    }

    public byte[] getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(byte[] validationCode) {
        this.validationCode = validationCode;
    }

    public A6Command.AuthInitForA6 getAuthInitForA6() {
        return authInitForA6;
    }

    public void setAuthInitForA6(A6Command.AuthInitForA6 authInitForA6) {
        this.authInitForA6 = authInitForA6;
    }

    public Consumer<WifiInfo> getWifiInfoConsumer() {
        return wifiInfoConsumer;
    }

    public Consumer<WifiConnectState> getWifiConnectStateConsumer() {
        return wifiConnectStateConsumer;
    }

    public int getBpSyncUserNo() {
        return bpSyncUserNo;
    }

    public void setBpSyncUserNo(int bpSyncUserNo) {
        this.bpSyncUserNo = bpSyncUserNo;
    }

    public Service getService() {
        return A6Service.PROTOCOL;
    }

    public String getProtocolType() {
        return "A6";
    }
}
