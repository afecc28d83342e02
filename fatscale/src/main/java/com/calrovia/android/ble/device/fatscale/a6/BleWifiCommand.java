/*
 * Maps the PDU type codes of a scale's Bluetooth Wi-Fi setup protocol to behaviour. Request
 * constants (codes 0x0000 to 0x0007) supply a DataAction that writes a frame through the
 * peripheral's layer; where the action builds the payload itself, it is a little-endian type, then
 * a length, then a body, wrapped in an A6TLFrame marked as not an ack. Event constants (0x1000 and
 * up) override process to decode the received payload into a WifiInfo and hand the result to
 * consumers stored on the peripheral. fromCmd turns an incoming type value into its constant, with
 * UNKNOWN as the fallback.
 */
package com.calrovia.android.ble.device.fatscale.a6;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiInfo;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public enum BleWifiCommand implements MeasureCommand<A6Peripheral, A6TLFrame> {

    /**
     * The value -1 is shared by no other constant, so a lookup that falls back to UNKNOWN can
     * never be confused with a real code.
     */
    UNKNOWN(-0x01),
    // 扫描wifi
    PDU_TYPE_CMD_SCAN_REQ(0x0000) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, peripheral) -> {
                byte areaValue = 0x01;
                byte channelValue = 0x02;
                // Six bytes are the 2-byte type, the 2-byte body length and a 2-byte body, so the
                // frame reads 00 00 02 00 01 02.
                ByteBuffer byteBuffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) PDU_TYPE_CMD_SCAN_REQ.getCommandValue())
                        .putShort((short) 2)
                        .put(areaValue)
                        .put(channelValue);
                A6TLFrame scanTlFrame = new A6TLFrame();
                scanTlFrame.setAckFrame(false);
                scanTlFrame.setPayload(byteBuffer.array());
                scanTlFrame.setAckFrame(false);
                peripheral.getlLayer().writeValueForWifiCharacteristics(scanTlFrame);
            };
        }
    },

    //连接wifi
    PDU_TYPE_CMD_CONNECT_REQ(0x0001) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            // Unlike the other requests, this sends the caller's frame unchanged, so the caller
            // must pass an A6TLFrame that already holds the connect payload; any other frame type
            // fails the cast.
            return (frame, peripheral) -> peripheral.getlLayer().writeValueForWifiCharacteristics((A6TLFrame) frame);
        }
    },

    // 请求wifi连接状态
    PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS(0x0006) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, peripheral) -> {
                // Header only, with a zero body length, giving the bytes 06 00 00 00.
                ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS.getCommandValue())
                        .putShort((short) 0);
                A6TLFrame statusFrame = new A6TLFrame();
                statusFrame.setAckFrame(false);
                statusFrame.setPayload(byteBuffer.array());
                statusFrame.setAckFrame(false);
                peripheral.getlLayer().writeValueForWifiCharacteristics(statusFrame);
            };
        }
    },
    // 删除wifi
    PDU_TYPE_RESET_WIFI_REQ(0x0007) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, peripheral) -> {
                // Same header-only layout as the status request, giving 07 00 00 00.
                ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                        .putShort((short) PDU_TYPE_RESET_WIFI_REQ.getCommandValue())
                        .putShort((short) 0);
                A6TLFrame resetFrame = new A6TLFrame();
                resetFrame.setAckFrame(false);
                resetFrame.setPayload(byteBuffer.array());
                resetFrame.setAckFrame(false);
                peripheral.getlLayer().writeValueForWifiCharacteristics(resetFrame);
            };
        }
    },

    PDU_TYPE_EVT_SCAN_RSP(0x1000){
        @Override
        public void process(A6Peripheral device,byte[] payload){
            WifiInfo wifiInfo=new WifiInfo();
            // The payload is decoded before the null check, so with no consumer set the result is
            // simply dropped.
            wifiInfo.decode(payload);
            Consumer<WifiInfo> wifiInfoConsumer = device.getWifiInfoConsumer();
            if(wifiInfoConsumer!=null){
                // Exceptions thrown by the consumer are caught and logged, so they never leave
                // process.
                try {
                    com.calrovia.android.ble.core.log.Log.i(EventType.APP,device.getId(),"scan wifi result:"+wifiInfo.toString());
                    wifiInfoConsumer.accept(wifiInfo);
                }catch (Exception e){
                    com.calrovia.android.ble.core.log.Log.e(EventType.NOR,device.getId(),"accept wifi info error");
                }
            }
        }
    },
    PDU_TYPE_EVT_SCAN_END(0x1001){
        @Override
        public void process(A6Peripheral device,byte[] payload){
            com.calrovia.android.ble.core.log.Log.i(EventType.NOR,device.getId(),"scan wifi end");
            // The inherited process is empty, so a scan end only produces the log line.
            super.process(device,payload);
        }
    },
    PDU_TYPE_EVT_CONNECT_RSP(0x1002){
        @Override
        public void process(A6Peripheral peripheral,byte[] payload){
            WifiInfo wifiInfo=new WifiInfo();
            wifiInfo.decode(payload);
            Consumer<WifiConnectState> wifiConnectStateConsumer = peripheral.getWifiConnectStateConsumer();
            if(wifiConnectStateConsumer!=null){
                try {
                    com.calrovia.android.ble.core.log.Log.i(EventType.APP,peripheral.getId(),"connect wifi result:"+wifiInfo.toString());
                    // Only the status part of the decoded WifiInfo reaches the consumer.
                    wifiConnectStateConsumer.accept(wifiInfo.getStatus());
                }catch (Exception e){
                    com.calrovia.android.ble.core.log.Log.e(EventType.NOR,peripheral.getId(),"connect wifi error:"+e.getMessage());
                }
            }
        }
    },
    PDU_TYPE_BLEWIFI_RSP_WIFI_STATUS(0x1007){
        @Override
        public void process(A6Peripheral peripheral,byte[] payload){
            WifiInfo wifiInfo=new WifiInfo();
            wifiInfo.decode(payload);
            // This uses the same consumer as the connect response, so a subscriber gets states
            // from both events with nothing to tell them apart.
            Consumer<WifiConnectState> wifiConnectStateConsumer = peripheral.getWifiConnectStateConsumer();
            if(wifiConnectStateConsumer!=null){
                try {
                    com.calrovia.android.ble.core.log.Log.e(EventType.NOR,peripheral.getId(),"get wifi status:"+wifiInfo.toString());
                    wifiConnectStateConsumer.accept(wifiInfo.getStatus());
                }catch (Exception e){
                    com.calrovia.android.ble.core.log.Log.e(EventType.NOR,peripheral.getId(),"get wifi status error:"+e.getMessage());
                }
            }
        }
    },
    // 重置/删除wifi
    PDU_TYPE_RESET_WIFI_RES(0x1008);


    /**
     * The code that is written as the first two bytes of built payloads and matched by fromCmd.
     */
    int commandValue;

    public int getCommandValue() {
        return commandValue;
    }

    public int getCommandId() {
        return 0;
    }

    BleWifiCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    /**
     * Constants that do not override this, including every request, the reset response and
     * UNKNOWN, ignore received payloads.
     */
    public void process(A6Peripheral device, byte[] payload) {

    }

    /**
     * A linear search over values() in which the first match wins; for example, 0x1002 gives
     * PDU_TYPE_EVT_CONNECT_RSP and 0x1003 gives UNKNOWN.
     */
    public static BleWifiCommand fromCmd(int commandValue) {
        for (BleWifiCommand command : BleWifiCommand.values()) {
            if (command.commandValue == commandValue) {
                return command;
            }
        }
        return BleWifiCommand.UNKNOWN;
    }

    /**
     * Only the four request constants override this, so callers must expect null from every other
     * constant.
     */
    public DataAction getAction() {
        return null;
    }

    @Override
    public MeasureCommand getWaitCommand(A6Peripheral device) {
        return null;
    }


    @Override
    public MeasureCommand nextCommand(A6Peripheral device) {
        return null;
    }

    /**
     * Received events are handled through process, not through this MeasureCommand decode path.
     */
    @Override
    public List<AbstractMeasureData> decode(A6TLFrame tlFrame, A6Peripheral peripheral) {
        return null;
    }

}
