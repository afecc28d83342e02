/*
 * Builds the Wi-Fi scan request with fixed options: include hidden networks and use scan type 2.
 */
package com.calrovia.android.ble.core.application.model.wifi.req;

import com.calrovia.android.ble.core.serializer.BleWifiCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p/>
 * 扫描周围 Wi-Fi 网络
 */
public class ScanWifi extends AbstractReq {

    private boolean showHidden = true;

    private int scanType = 2;

    @Override
    public byte[] serialize() {
        // The payload length of 2 covers the two option bytes, giving a 6-byte frame: command,
        // length, hidden flag (1 when true) and scan type.
        ByteBuffer bf = ByteBuffer.allocate(2 + 2 + 1 + 1).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) BleWifiCommand.PDU_TYPE_CMD_SCAN_REQ.getCmd())
                .putShort((short) 2)
                .put((byte) (showHidden ? 1 : 0))
                .put((byte) scanType);
        return bf.array();
    }

}
