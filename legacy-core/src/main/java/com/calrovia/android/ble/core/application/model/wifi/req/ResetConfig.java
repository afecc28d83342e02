/*
 * Builds the Wi-Fi reset request, a header-only frame with no payload.
 */
package com.calrovia.android.ble.core.application.model.wifi.req;

import com.calrovia.android.ble.core.serializer.BleWifiCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p/>
 * 重置并固定当前 Wi-Fi 配置信息
 */
public class ResetConfig extends AbstractReq {
    @Override
    public byte[] serialize() {
        // Two-byte command code followed by a zero length, little-endian, four bytes in total.
        ByteBuffer bf = ByteBuffer.allocate(2 + 2).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) BleWifiCommand.PDU_TYPE_RESET_WIFI_REQ.getCmd())
                .putShort((short) 0);
        return bf.array();
    }
}
