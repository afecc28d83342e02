/*
 * Maps the little-endian command codes of the Wi-Fi setup exchange to behaviour. Request constants
 * build their frame (two-byte code, two-byte body length, body) in getAction and send it through
 * PacketLayer.writeValueForWifiCharacteristics. Response constants override process, which
 * PacketLayer calls with the whole received frame, and pass the decoded result to the consumer
 * stored on WifiDevice. fromCmd resolves a received code and falls back to UNKNOWN.
 */
package com.calrovia.android.ble.core.protocol;

import com.calrovia.android.ble.core.application.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiInfo;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.utils.Logger;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public enum WifiCommand implements Command<WifiDevice, Frame> {

    /**
     * Fallback for unmatched codes; PacketLayer masks codes to 0..65535, so -1 never matches a
     * received code.
     */
    UNKNOWN(-1),
    PDU_TYPE_CMD_SCAN_REQ(0) { //扫描wifi 列表
        @Override
        public DataAction<WifiDevice> getAction() {
            return (frame, owner) -> {
                // Six bytes in all: code 0, body length 2, then the two body bytes.
                ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).
                        putShort((short) PDU_TYPE_CMD_SCAN_REQ.getCommandValue()).
                        putShort((short) 2). //长度
                        put((byte) 1).
                        put((byte) 2);
                Frame frame1 = new Frame();
                frame1.setAckFrame(false);
                frame1.setPayload(buffer.array());
                frame1.setAckFrame(false);
                owner.getlLayer().writeValueForWifiCharacteristics(frame1);
            };
        }
    },
    PDU_TYPE_CMD_CONNECT_REQ(1) { //连接wifi
        @Override
        public DataAction<WifiDevice> getAction() {
            return (frame, owner) -> {
                // Sends the caller's frame unchanged, so configWifi must pass a complete frame;
                // unlike the other requests, this one cannot take a null frame.
                owner.getlLayer().writeValueForWifiCharacteristics((Frame) frame);
            };
        }
    },
    PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS(6) { //读取当前wifi连接状态
        @Override
        public DataAction<WifiDevice> getAction() {
            return (frame, owner) -> {
                // The status query has an empty body, so the frame is only the code and a zero
                // length.
                ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).
                        putShort((short) PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS.getCommandValue()).
                        putShort((short) 0); //长度
                Frame frame1 = new Frame();
                frame1.setAckFrame(false);
                frame1.setPayload(buffer.array());
                frame1.setAckFrame(false);
                owner.getlLayer().writeValueForWifiCharacteristics(frame1);
            };
        }
    },
    PDU_TYPE_RESET_WIFI_REQ(7) {//重置wifi
        @Override
        public DataAction<WifiDevice> getAction() {
            return (frame, owner) -> {
                // Same empty-body layout as the status query, with code 7.
                ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).
                        putShort((short) PDU_TYPE_RESET_WIFI_REQ.getCommandValue()).
                        putShort((short) 0); //长度
                Frame frame1 = new Frame();
                frame1.setAckFrame(false);
                frame1.setPayload(buffer.array());
                frame1.setAckFrame(false);
                owner.getlLayer().writeValueForWifiCharacteristics(frame1);
            };
        }
    },

    PDU_TYPE_EVT_SCAN_RSP(0x1000) { //扫描到的wifi 列表
        @Override
        public void process(WifiDevice owner, byte[] payload) {
            // Each scan-result frame is decoded on its own, so the consumer is called once per
            // frame; an exception from the consumer is logged, and later frames are still
            // dispatched.
            WifiInfo wifiInfo = new WifiInfo();
            wifiInfo.decode(payload);
            Consumer<WifiInfo> wifiInfoConsumer = owner.getWifiInfoConsumer();
            if (wifiInfoConsumer != null) {
                try {
                    wifiInfoConsumer.accept(wifiInfo);
                } catch (Exception e) {
                    Logger.e(e, "accept wifi info error");
                }
            }
        }


    },
    PDU_TYPE_EVT_SCAN_END(0x1001) { //wifi 列表扫描结束
        @Override
        public void process(WifiDevice owner, byte[] payload) {
            Logger.i("扫描wifi结束");
            // The base process does nothing, so the end of a scan is only logged and no consumer
            // is told.
            super.process(owner, payload);
        }

    },
    PDU_TYPE_EVT_CONNECT_RSP(0x1002) { //wifi 连接结果
        @Override
        public void process(WifiDevice owner, byte[] payload) {
            // Connect results and status replies go to the same connect-state consumer, so
            // whichever of configWifi or getWifiConnectStatus ran last receives both kinds.
            WifiInfo wifiInfo = new WifiInfo();
            wifiInfo.decode(payload);
            Consumer<WifiConnectState> wifiConnectStateConsumer = owner.getWifiConnectStateConsumer();
            if (wifiConnectStateConsumer != null) {
                try {
                    wifiConnectStateConsumer.accept(wifiInfo.getStatus());
                } catch (Exception e) {
                    Logger.e(e, "连接wifi成功");
                }
            }
        }

    },
    PDU_TYPE_BLEWIFI_RSP_WIFI_STATUS(0x1007) { //当前wifi 连接结果
        @Override
        public void process(WifiDevice owner, byte[] payload) {
            WifiInfo wifiInfo = new WifiInfo();
            wifiInfo.decode(payload);
            Consumer<WifiConnectState> wifiConnectStateConsumer = owner.getWifiConnectStateConsumer();
            if (wifiConnectStateConsumer != null) {
                try {
                    wifiConnectStateConsumer.accept(wifiInfo.getStatus());
                } catch (Exception e) {
                    Logger.e(e, "连接wifi成功");
                }
            }
        }

    },
    /**
     * Has no process override, so a reset reply is matched but ignored.
     */
    PDU_TYPE_RESET_WIFI_RES(0x1008); //重置wifi
    /**
     * The code compared with the first two bytes of each received frame, and written at the start
     * of each request.
     */
    int commandValue;

    /**
     * Every constant returns null here, and also from nextCommand and getWaitCommand.
     */
    @Override
    public List<AbstractMeasureData> decode(Frame frame, WifiDevice owner) {
        return null;
    }

    @Override
    public Command nextCommand(WifiDevice owner) {
        return null;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public Command getWaitCommand(WifiDevice owner) {
        return null;
    }

    WifiCommand(int data) {
        this.commandValue = data;
    }

    /**
     * Response constants return null here, which is why callers check the result before calling
     * doAction.
     */
    @Override
    public DataAction getAction() {
        return null;
    }

    /**
     * Does nothing by default, for codes that have no handler.
     */
    public void process(WifiDevice owner, byte[] payload) {

    }


    /**
     * Linear search over all constants; the first match wins.
     */
    public static WifiCommand fromCmd(int command) {
        for (WifiCommand value : values()) {
            if (value.commandValue == command) return value;
        }
        return UNKNOWN;
    }
}
