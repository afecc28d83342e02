/*
 * Represents an A6 fat scale on top of the shared BLE device base and is where its Wi-Fi
 * provisioning starts. Each Wi-Fi method stores the caller's consumer in a field, then runs the
 * matching Command action, which writes a request through the A6FrameChannel link layer. When the
 * reply arrives, Command's handlers fetch the consumer back through the getters here.
 * Configuration updates take a separate path: they are wrapped into a CommandFrame and written on
 * the protocol characteristic. After a descriptor write, an unregistered device is sent the
 * registration command.
 */
package com.calrovia.android.ble.device.fatscale.internal;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.AbstractDevice;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.BleLog;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.ServiceProfile;
import com.calrovia.android.ble.core.serializer.action.CommandAction;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiInfo;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;

public class A6Device extends AbstractDevice<A6FrameChannel> {
    /**
     * Stored and returned as given, with no copy.
     */
    private byte[] validationCode;

    private FatScaleCommand.AuthInitData authInit;

    private Consumer<WifiInfo> wifiInfoCallback;
    private Consumer<WifiConnectState> wifiConnectCallback;
    private int bpSyncUserNo;


    public A6Device(ScanResult scanResult) {
        super(scanResult);
    }

    public A6Device(String mac) {
        super(mac);
    }

    public A6Device(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
    }

    /**
     * Runs after each descriptor write. Any register status other than 1 starts registration, and
     * no frame is passed to the action.
     */
    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        BleLog.e(LogCategory.BLE, "afterDescriptorWrit");
        if (A6FrameChannel.getRegisterStatus() != 1) {
            // 设备未注册，此处启动设备注册流程
            BleLog.i(LogCategory.NOR, getId(), "no device id, start registry");
            FatScaleCommand.DEVICE_REGISTE_DEVICE_ID.getAction().doAction(null, this);
        }
    }

    public boolean isAllowAutoConnect() {
        return false;
    }

    /**
     * Builds a non-ack frame whose payload is the config buffer prefixed with the command code.
     * The command must be set before wrapBytes runs, because wrapBytes reads it. The latch is
     * handed to the write queue unchanged.
     */
    public void updateConfig(AbstractConfig config, CountDownLatch latch) {
        CommandFrame serializer = new CommandFrame();
        serializer.setCommand((FatScaleCommand) config.getCommand());
        serializer.wrapBytes(config.createBuffer());
        serializer.setAckFrame(false);
        ((A6FrameChannel) getlLayer()).writeValue(serializer, latch);
    }


    /**
     * Returns silently unless the device is connected. The consumer is stored before the request
     * goes out so that scan-response handlers can find it. A later call replaces it.
     */
    public void scanWifi(Consumer<WifiInfo> consumer) {
        if (connectionState != ConnectionState.CONNECTED) {
            return;
        }
        this.wifiInfoCallback = consumer;
        CommandAction action = Command.PDU_TYPE_CMD_SCAN_REQ.getAction();
        if (action != null) {
            action.doAction(null, this);
        }

    }

    /**
     * Builds the whole little-endian connect PDU here: command code, body length, mac, security
     * byte, ssid length byte and ssid bytes. With a six-byte mac the body is ssid length + 8,
     * which fills the 12 + ssid length buffer exactly. For example, a 4-byte ssid gives a body
     * length of 12 and 16 bytes in all. The ssid is encoded with the platform default charset.
     */
    public void configWifi(byte[] mac, String ssid, int security, Consumer<WifiConnectState> consumer) {
        this.wifiConnectCallback = consumer;
        byte[] ssidBytes = ssid.getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(12 + ssidBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort((short) Command.PDU_TYPE_CMD_CONNECT_REQ.getCommandValue());
        buffer.putShort((short) (ssidBytes.length + 8));
        buffer.put(mac);
        buffer.put((byte) security);
        buffer.put((byte) ssidBytes.length);
        buffer.put(ssidBytes);
        CommandFrame frame = new CommandFrame();
        frame.setPayload(buffer.array());
        CommandAction action = Command.PDU_TYPE_CMD_CONNECT_REQ.getAction();
        if (action != null) {
            action.doAction(frame, this);
        }
    }

    /**
     * Uses the same consumer slot as configWifi, so a connect or status reply goes to whichever
     * consumer was set last.
     */
    public void getWifiConnectStatus(Consumer<WifiConnectState> consumer) {
        this.wifiConnectCallback = consumer;
        CommandAction action = Command.PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS.getAction();
        if (action != null) {
            action.doAction(null, this);
        }
    }

    /**
     * Sends the reset request without storing a callback, because Command has no handler for the
     * reset reply.
     */
    public void resetWifi() {
        CommandAction action = Command.PDU_TYPE_RESET_WIFI_REQ.getAction();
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

    public FatScaleCommand.AuthInitData getAuthInitForA6() {
        return authInit;
    }

    public void setAuthInitForA6(FatScaleCommand.AuthInitData param) {

        this.authInit = param;
    }

    public Consumer<WifiInfo> getWifiInfoConsumer() {
        return wifiInfoCallback;
    }

    public Consumer<WifiConnectState> getWifiConnectStateConsumer() {
        return wifiConnectCallback;
    }

    public int getBpSyncUserNo() {
        return bpSyncUserNo;
    }

    public void setBpSyncUserNo(int bpSyncUserNo) {
        this.bpSyncUserNo = bpSyncUserNo;
    }

    /**
     * Frames and registration use the PROTOCOL profile. Only the Wi-Fi requests are written
     * through the WIFI profile.
     */
    public ServiceProfile getService() {
        return GattService.PROTOCOL;
    }

    public String getProtocolType() {
        return "A6";
    }
}
