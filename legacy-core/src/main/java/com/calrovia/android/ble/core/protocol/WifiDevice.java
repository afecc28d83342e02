/*
 * A BLE connection to a device that is given Wi-Fi settings over GATT. Each constructor attaches a
 * PacketLayer bound to this device, and all traffic passes through it. The public requests store
 * the caller's consumer and send the matching WifiCommand request. Replies arrive later on the
 * receive characteristic, and PacketLayer routes them to the stored consumer. Configs are sent as
 * big-endian command frames through the chunked write path.
 */
package com.calrovia.android.ble.core.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiInfo;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.utils.Logger;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

public class WifiDevice extends DeviceConnection<PacketLayer> {


    private DeviceCommand.AuthInit authInitForA6;

    public WifiDevice(ScanResult scanResult) {
        super(scanResult);
        layer = new PacketLayer(this); // 为设备 设置数据拦截器
    }

    public WifiDevice(String macAddress) {
        super(macAddress);
        layer = new PacketLayer(this); // 为设备 设置数据拦截器
    }

    public WifiDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
        layer = new PacketLayer(this); // 为设备 设置数据拦截器
    }

    @Override
    protected void onDescriptorWriteFailed(BluetoothGattDescriptor descriptor) {
        // When enabling a descriptor fails, any registration status other than 1 starts device-id
        // registration; with status 1 the failure is ignored.
        if (deviceInfo.getRegisterStatus() != 1) {
            Logger.i("no device id, start registry");
            DeviceCommand.DEVICE_REGISTE_DEVICE_ID.getAction().doAction(null, this);

        }
    }

    @Override
    public void updateConnectStatus(ConnectionState connectionState) {
        super.updateConnectStatus(connectionState);
    }

    @Override
    public boolean isAllowAutoConnect() {
        return false;
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch latch) {
        // The command must be set before wrapBytes, which puts its code in front of the config
        // bytes; the latch is passed on to the write request.
        Frame frame = new Frame();
        frame.setCommand((DeviceCommand) config.getCommand());
        frame.wrapBytes(config.createBuffer());
        frame.setAckFrame(false);
        getlLayer().writeValue(frame, latch);
    }

    /**
     * Each request replaces the stored consumer, so only the latest caller of each kind receives
     * replies.
     */
    private Consumer<WifiInfo> wifiInfoConsumer;
    private Consumer<WifiConnectState> wifiConnectStateConsumer;

    /**
     * 扫描WIFI
     */
    public void scanWifi(Consumer<WifiInfo> consumer) {
        // A scan outside the CONNECTED state is skipped without notice, and the consumer is not
        // stored.
        if (connectionState != ConnectionState.CONNECTED) {
            return;
        }
        this.wifiInfoConsumer = consumer;
        DataAction action = WifiCommand.PDU_TYPE_CMD_SCAN_REQ.getAction();
        if (action != null) {
            action.doAction(null, this);
        }

    }

    public void configWifi(byte[] wifiMac, String wifiPwd, int authMode, Consumer<WifiConnectState> consumer) {
        this.wifiConnectStateConsumer = consumer;
        // getBytes uses the platform default charset, and the length fields count bytes, not
        // characters.
        byte[] pwdBytes = wifiPwd.getBytes();
        // Expects a six-byte wifiMac: 12 covers the four-byte header, six address bytes, the auth
        // byte and the password-length byte, and the body length 8 + n leaves out the header. An
        // 8-byte password gives a 20-byte frame with body length 16.
        ByteBuffer buffer = ByteBuffer.allocate(12 + pwdBytes.length).order(ByteOrder.LITTLE_ENDIAN).
                putShort((short) WifiCommand.PDU_TYPE_CMD_CONNECT_REQ.getCommandValue()).
                putShort((short) (8 + pwdBytes.length)). //长度
                        put(wifiMac).
                put((byte) authMode).
                put((byte) pwdBytes.length).
                put(pwdBytes);
        Frame frame = new Frame();
        frame.setPayload(buffer.array());
        DataAction action = WifiCommand.PDU_TYPE_CMD_CONNECT_REQ.getAction();
        if (action != null) {
            action.doAction(frame, this);
        }

    }

    public void getWifiConnectStatus(Consumer<WifiConnectState> consumer) {
        // Unlike scanWifi, this request and the remaining ones do not check the connection state
        // first.
        this.wifiConnectStateConsumer = consumer;

        DataAction action = WifiCommand.PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS.getAction();
        if (action != null) {
            action.doAction(null, this);
        }
    }

    /**
     * 重置wifi
     */
    public void resetWifi() {
        DataAction action = WifiCommand.PDU_TYPE_RESET_WIFI_REQ.getAction();
        if (action != null) {
            action.doAction(null, this);
        }
    }


    private byte[] validationCode;

    public byte[] getValidationCode() {
        return validationCode;
    }

    public void setValidationCode(byte[] validationCode) {
        this.validationCode = validationCode;
    }

    public DeviceCommand.AuthInit getAuthInitForA6() {
        return authInitForA6;
    }

    public void setAuthInitForA6(DeviceCommand.AuthInit authInitForA6) {
        this.authInitForA6 = authInitForA6;
    }


    public Consumer<WifiInfo> getWifiInfoConsumer() {
        return wifiInfoConsumer;
    }

    public Consumer<WifiConnectState> getWifiConnectStateConsumer() {
        return wifiConnectStateConsumer;
    }

    private int bpSyncUserNo;

    public int getBpSyncUserNo() {
        return bpSyncUserNo;
    }

    public void setBpSyncUserNo(int bpSyncUserNo) {
        this.bpSyncUserNo = bpSyncUserNo;
    }
}
