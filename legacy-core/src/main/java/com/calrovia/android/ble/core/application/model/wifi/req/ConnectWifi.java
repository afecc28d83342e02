/*
 * Builds the request that makes the device join an access point, using a BSSID, a password and a
 * status byte. All three must be set through the setters before serialize is called.
 */
package com.calrovia.android.ble.core.application.model.wifi.req;

import com.calrovia.android.ble.core.serializer.BleWifiCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p/>
 * 连接 Wi-Fi
 */
public class ConnectWifi extends AbstractReq {

    private byte[] bssid;

    private String password;

    private int apConnectStatus;

    @Override
    public byte[] serialize() {
        // getBytes uses the platform default charset. The byte count, not the string length, sets
        // the frame size.
        byte[] passwordBytes = password.getBytes();
        // Size is 2 command + 2 length + 6 BSSID + 1 status + 1 password length + the password
        // bytes. This assumes bssid holds exactly 6 bytes.
        ByteBuffer buf = ByteBuffer.allocate(2 + 2 + 6 + 1 + 1 + passwordBytes.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) BleWifiCommand.PDU_TYPE_CMD_CONNECT_REQ.getCmd())
                .putShort((short) (8 + passwordBytes.length))
                .put(bssid)
                .put((byte) apConnectStatus)
                .put((byte) passwordBytes.length)
                .put(passwordBytes);
        return buf.array();
    }

    public void setBssid(byte[] bssid) {
        this.bssid = bssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setApConnectStatus(int apConnectStatus) {
        this.apConnectStatus = apConnectStatus;
    }

}
