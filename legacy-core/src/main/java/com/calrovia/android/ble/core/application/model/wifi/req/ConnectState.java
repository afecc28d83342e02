/*
 * Builds the request asking the device for its Wi-Fi connection status.
 */
package com.calrovia.android.ble.core.application.model.wifi.req;

import com.calrovia.android.ble.core.serializer.BleWifiCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p/>
 * 获取 Wi-Fi 的连接状态
 */
public class ConnectState extends AbstractReq {
    @Override
    public byte[] serialize() {
        // Little-endian frame made of a two-byte command code and a two-byte payload length of
        // zero, four bytes in all.
        ByteBuffer buf = ByteBuffer.allocate(2 + 2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) BleWifiCommand.PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS.getCmd())
                .putShort((short) 0);
        return buf.array();
    }
}
