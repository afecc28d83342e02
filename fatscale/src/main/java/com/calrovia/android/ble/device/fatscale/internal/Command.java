/*
 * Lists the A6 Wi-Fi PDU codes and gives each one either a request builder or a response handler.
 * Request constants, codes 0x0000 to 0x0007, return a CommandAction that writes a little-endian
 * PDU of code, body length and body through A6FrameChannel.writeValueForWifiCharacteristics.
 * Response constants, 0x1000 and up, override process, which A6FrameChannel calls once fromCmd
 * matches a received frame's code. These handlers decode a WifiInfo and pass it to the consumer
 * A6Device stored. Constants without an override fall back to a null action and a no-op process.
 */
package com.calrovia.android.ble.device.fatscale.internal;

import com.calrovia.android.ble.core.log.BleLog;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.ProtocolCommand;
import com.calrovia.android.ble.core.serializer.action.CommandAction;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiInfo;

import io.reactivex.functions.Consumer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public enum Command implements ProtocolCommand<A6Device, CommandFrame> {

    UNKNOWN(-1),

    PDU_TYPE_CMD_SCAN_REQ(0x0000) {
        @Override
        public CommandAction<A6Device> getAction() {
            // The body is the two bytes 1 and 2, so the length field is 2 and the PDU is 6 bytes.
            // The frame argument is ignored.
            return (frame, a6Device) -> {
                ByteBuffer buffer = ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN);
                buffer.putShort((short) PDU_TYPE_CMD_SCAN_REQ.getCommandValue());
                buffer.putShort((short) 2);
                buffer.put((byte) 1);
                buffer.put((byte) 2);
                CommandFrame request = new CommandFrame();
                request.setAckFrame(false);

                request.setPayload(buffer.array());
                request.setAckFrame(false);
                ((A6FrameChannel) a6Device.getlLayer()).writeValueForWifiCharacteristics(request);
            };
        }
    },
    PDU_TYPE_CMD_CONNECT_REQ(0x0001) {
        @Override
        public CommandAction<A6Device> getAction() {
            // Expects the frame argument to hold the complete PDU built by A6Device.configWifi,
            // and sends it unchanged.
            return (frame, a6Device) -> {
                ((A6FrameChannel) a6Device.getlLayer()).writeValueForWifiCharacteristics((CommandFrame) frame);
            };
        }
    },

    PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS(0x0006) {
        @Override
        public CommandAction<A6Device> getAction() {
            return (frame, a6Device) -> {
                ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                // Inside the lambda, this is still the enum constant, so the code written is
                // 0x0006. The PDU is a 4-byte header with a zero body length.
                buffer.putShort((short) this.getCommandValue());
                buffer.putShort((short) 0);
                CommandFrame request = new CommandFrame();
                request.setAckFrame(false);
                request.setPayload(buffer.array());
                request.setAckFrame(false);
                ((A6FrameChannel) a6Device.getlLayer()).writeValueForWifiCharacteristics(request);
            };
        }
    },

    PDU_TYPE_RESET_WIFI_REQ(0x0007) {
        @Override
        public CommandAction<A6Device> getAction() {
            return (frame, a6Device) -> {
                ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
                buffer.putShort((short) this.getCommandValue());
                buffer.putShort((short) 0);
                CommandFrame request = new CommandFrame();
                request.setAckFrame(false);
                request.setPayload(buffer.array());
                request.setAckFrame(false);
                ((A6FrameChannel) a6Device.getlLayer()).writeValueForWifiCharacteristics(request);
            };
        }
    },

    /**
     * The whole frame, header included, is decoded. Exceptions thrown by the consumer are logged
     * and not rethrown.
     */
    PDU_TYPE_EVT_SCAN_RSP(0x1000) {
        @Override
        public void process(A6Device device, byte[] response) {
            WifiInfo resItem = new WifiInfo();
            resItem.decode(response);
            Consumer<WifiInfo> consumer = device.getWifiInfoConsumer();
            if (consumer != null) {
                try {
                    BleLog.i(LogCategory.APP, device.getId(), "scan wifi result:" + resItem.toString());
                    consumer.accept(resItem);
                } catch (Exception ignore) {
                    BleLog.e(LogCategory.NOR, device.getId(), "accept wifi info error");
                }
            }
        }
    },
    /**
     * Only logs, so the caller gets no callback when the scan ends.
     */
    PDU_TYPE_EVT_SCAN_END(0x1001) {
        @Override
        public void process(A6Device device, byte[] response) {
            BleLog.i(LogCategory.NOR, device.getId(), "scan wifi end");
            super.process(device, response);
        }


    },

    /**
     * Only the decoded status reaches the consumer, not the rest of the WifiInfo.
     */
    PDU_TYPE_EVT_CONNECT_RSP(0x1002) {
        @Override
        public void process(A6Device device, byte[] response) {
            WifiInfo resItem = new WifiInfo();
            resItem.decode(response);
            Consumer<WifiConnectState> consumer = device.getWifiConnectStateConsumer();
            if (consumer != null) {
                try {
                    BleLog.i(LogCategory.APP, device.getId(), "connect wifi result:" + resItem.toString());
                    consumer.accept(resItem.getStatus());
                } catch (Exception e) {
                    BleLog.e(LogCategory.NOR, device.getId(), "connect wifi error:" + e.getMessage());
                }
            }
        }

    },
    PDU_TYPE_BLEWIFI_RSP_WIFI_STATUS(0x1007) {
        @Override
        public void process(A6Device device, byte[] response) {
            WifiInfo resItem = new WifiInfo();
            resItem.decode(response);
            Consumer<WifiConnectState> consumer = device.getWifiConnectStateConsumer();
            if (consumer != null) {
                try {
                    BleLog.e(LogCategory.NOR, device.getId(), "get wifi status:" + resItem.toString());
                    consumer.accept(resItem.getStatus());
                } catch (Exception e) {
                    BleLog.e(LogCategory.NOR, device.getId(), "get wifi status error:" + e.getMessage());
                }
            }

        }

    },
    /**
     * Has no handler, so reset replies are matched to this constant and then ignored.
     */
    PDU_TYPE_RESET_WIFI_RES(0x1008);

    int commandValue;


    Command(int commandValue) {
        this.commandValue = commandValue;
    }


    /**
     * This default of null is why A6Device checks each action before running it.
     */
    public CommandAction getAction() {
        return null;
    }

    @Override
    public List<AbstractMeasureData> decode(CommandFrame serializer, A6Device device) {
        return null;
    }


    /**
     * Default no-op, which also runs for UNKNOWN.
     */
    public void process(A6Device device, byte[] response) {

    }

    /**
     * Searches every constant in turn. UNKNOWN's -1 never matches, because the channel passes an
     * unsigned 16-bit value.
     */
    public static Command fromCmd(int cmd) {
        for (Command c : Command.values()) {
            if (c.commandValue == cmd) {
                return c;
            }
        }
        return UNKNOWN;
    }

    @Override
    public ProtocolCommand getWaitCommand(A6Device device) {
        return null;
    }

    @Override
    public ProtocolCommand nextCommand(A6Device device) {
        return null;
    }

    public int getCommandValue() {
        return commandValue;
    }


    public int getCommandId() {
        return 0;
    }
}
