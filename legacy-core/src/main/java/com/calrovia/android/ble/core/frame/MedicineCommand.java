/*
 * Maps the protocol's command byte values to enum constants, and gives some constants two things:
 * a DataAction that reacts to a received frame, and a nextCommand that names the step that
 * follows. The chains set here are CHECK_CODE_RES to BIND_REQ or BIND_RES_RESULT, BIND_RES to
 * BIND_RES_RESULT, DEVICE_INFO_REQ to SYNC_UTC to SYNC_DATA, and SYNC_DATA_RES to SYNC_DATA_ACK.
 * decode collects Medicine records in the static HoldingMeasureStore under the Medicine class
 * name, and the SYNC_DATA_ACK action clears that store after acknowledging. Constants without
 * overrides return null for action, wait command and next command.
 */
package com.calrovia.android.ble.core.frame;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.model.BatteryInfo;
import com.calrovia.android.ble.core.application.model.DeviceBroadcastMessage;
import com.calrovia.android.ble.core.application.model.Medicine;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.utils.ByteUtils;
import com.calrovia.android.ble.core.utils.Logger;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.HoldingMeasureStore;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public enum MedicineCommand implements Command<MedicineDevice, CommandFrame> {
    UNKNOWN(0x00),//未知指令
    CHECK_CODE_REQ(0xA3),//验证请求
    CHECK_CODE_RES(0xA4) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                // A second payload byte of 0xB0 passes the check. Any other value drops the link
                // and, if a bind is in progress, reports FAILED.
                if (ByteUtils.toInt(response.getPayload()[1]) == 0xB0) {
                    Logger.i("校验成功");
                } else {
                    connection.disconnect();
                    if (connection.isBinding()){
                        connection.getBindReceiver().onReceiveBindState(BindState.FAILED);
                    }
                }
            };
        }

        @Override
        public Command nextCommand(MedicineDevice connection) {
            // When the connection is not binding, the bind request is skipped and the chain goes
            // straight to BIND_RES_RESULT.
            if (connection.isBinding()) {
                return BIND_REQ;
            }
            return BIND_RES_RESULT;
        }
    },//验证结果
    BIND_REQ(0x01) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                // Answers with a BIND_REQ frame that has no payload and no latch.
                CommandFrame request = new CommandFrame();
                request.setCommand(BIND_REQ);
                request.wrapBytes(null);
                connection.getlLayer().writeValue(request, null);
            };
        }
    },//绑定请求
    BIND_RES(0x02) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                byte[] arr = response.getPayload();
                // A second payload byte of 2 ends the bind: the flag is cleared, the link is
                // dropped and CANCELED_BY_DEVICE is reported. Other values leave the bind running.
                if (arr[1] == (byte) 2) {
                    connection.setBinding(false);
                    connection.disconnect();
                    connection.getBindReceiver().onReceiveBindState(BindState.CANCELED_BY_DEVICE);
                }
            };
        }

        @Override
        public Command nextCommand(MedicineDevice connection) {
            return BIND_RES_RESULT;
        }
    },//绑定响应
    BIND_RES_RESULT(0x03) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {// 未做对比
                // Clearing the flag before reporting means BIND_SUCCESS is sent at most once per
                // bind. The result frame is echoed and the connection is marked CONNECTED whether
                // or not a bind was running.
                if (connection.isBinding()) {
                    connection.setBinding(false);
                    connection.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
                }
                CommandFrame request = new CommandFrame();
                request.setCommand(BIND_RES_RESULT);
                request.wrapBytes(null);
                connection.getlLayer().writeValue(request, null);
                connection.updateConnectStatus(ConnectionState.CONNECTED);
            };
        }
    },//绑定结果
    DEVICE_INFO_REQ(0x04) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                // The second payload byte is used as the battery percent as is, e.g. 0x55 gives
                // 85, and a new BatteryInfo replaces the old one.
                int vol = ByteUtils.toInt(response.getPayload()[1]);
                BatteryInfo battery = new BatteryInfo();
                battery.setBatteryPercent(vol);
                connection.getDeviceInfo().setBatteryInfo(battery);
            };
        }

        @Override
        public Command nextCommand(MedicineDevice connection) {
            return SYNC_UTC;
        }
    },//设备信息
    SYNC_UTC(0x05) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                CommandFrame request = new CommandFrame();
                request.setCommand(SYNC_UTC);
                // Whole Unix seconds written as four big-endian bytes, e.g. 1,000,000,000 goes out
                // as 3B 9A CA 00.
                int seconds = (int) (System.currentTimeMillis() / 1000);
                request.wrapBytes(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(seconds));
                connection.getlLayer().writeValue(request, null);
            };
        }

        @Override
        public Command nextCommand(MedicineDevice connection) {
            return SYNC_DATA;
        }
    },//校时
    SYNC_UTC_RES(0x06),//校时
    FIND_DEVICE(0x08) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                CommandFrame request = new CommandFrame();
                request.setCommand(FIND_DEVICE);
                request.wrapBytes(null);
                connection.getlLayer().writeValue(request, null);
            };
        }
    },//寻回设备请求
    FIND_DEVICE_RESP(0x09) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                // Passes a broadcast message of type 1 to the connection's consumer. A consumer
                // exception is logged so it does not escape the action.
                DeviceBroadcastMessage message = new DeviceBroadcastMessage();
                message.setMessageType(1);
                try {
                    connection.getConsumer().accept(message);
                } catch (Exception e) {
                    Logger.e(e, e.getMessage());
                }
            };
        }
    },//寻回设备响应
    CLOCK_SET(0x30) {
        @Override
        public Command getWaitCommand(MedicineDevice connection) {
            return super.getWaitCommand(connection);
        }
    },//设置闹钟
    CLOCK_SET_RES(0x31) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                // Releases the latch that MedicineDevice.updateConfig stored for a clock config.
                // It is null until the first clock config, and a latch already at zero is left
                // alone.
                CountDownLatch check = connection.getSetClockReceiver();
                if (check != null && check.getCount() > 0) {
                    check.countDown();
                }
            };
        }
    },//设置闹钟回应
    SYNC_DATA(0x0A) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                // Sends a SYNC_DATA request with no payload.
                CommandFrame each = new CommandFrame();
                each.setCommand(SYNC_DATA);
                each.wrapBytes(null);
                connection.getlLayer().writeValue(each, null);
            };
        }
    },// 同步数据指令
    SYNC_DATA_RES(0x32) {
        @Override
        public Command nextCommand(MedicineDevice connection) {
            return SYNC_DATA_ACK;
        }
    },
    SYNC_DATA_ACK(0x0B) {
        @Override
        public DataAction<MedicineDevice> getAction() {
            return (response, connection) -> {
                // Nothing is sent until the holding store reports the Medicine batch complete. The
                // ack byte is the held count cast to byte, so counts above 255 wrap, e.g. 300 goes
                // out as 44. Clearing afterwards leaves the store empty for the next batch.
                if(HoldingMeasureStore.getHoldingMeasureData().isReceiveDone(Medicine.class.getName())){
                    // ack
                    CommandFrame ack = new CommandFrame();
                    ack.setCommand(SYNC_DATA_ACK);
                    ack.wrapBytes(ByteBuffer.allocate(1).put((byte)HoldingMeasureStore.getHoldingMeasureData().getSize(Medicine.class.getName())));
                    connection.getlLayer().writeValue(ack,null);
                    // clear
                    HoldingMeasureStore.getHoldingMeasureData().clear(Medicine.class.getName());
                }
            };
        }
    };//数据ACK应答

    private int commandValue;

    MedicineCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    /**
     * Decodes one frame into a Medicine and adds it to the shared holding store, unless its count
     * is 0, which returns an empty list without storing anything. While waitReside() is true the
     * result is also empty. Once it is false, everything held under the Medicine key is copied
     * into the list, and each item is stamped with a new random id and the device info. decode
     * itself never removes items; the SYNC_DATA_ACK action clears them. Exceptions are logged with
     * the payload and give an empty list.
     */
    @Override
    public List<AbstractMeasureData> decode(CommandFrame each, MedicineDevice connection) {
        try {
            List<AbstractMeasureData> datas = new ArrayList<>();
            Medicine medicine = new Medicine();
            medicine.decode(each.getPayload());
            if (medicine.getCount() == 0) {
                return datas;
            }
            // put
            HoldingMeasureStore.getHoldingMeasureData().put(medicine.getClass().getName(),medicine);
            if(!medicine.waitReside()){
                datas.addAll((Collection) HoldingMeasureStore.getHoldingMeasureData().getHoldsMeasureData().get(medicine.getClass().getName()));
                Stream.of(Optional.ofNullable(datas).orElse(Collections.emptyList())).forEach(e -> {
                    e.setId(UUID.randomUUID().toString());
                    e.setDeviceInfo(connection.getDeviceInfo());
                });
            }
            return datas;
        } catch (Exception e) {
            Logger.e(e, e.getMessage() + " for data: " + Arrays.toString(each.getPayload()));
            return Collections.emptyList();
        }
    }


    /**
     * Constant values are all distinct, so at most one matches. Unmatched values, and 0, give
     * UNKNOWN.
     */
    public static MedicineCommand fromCommand(int value) {
        for (MedicineCommand command : MedicineCommand.values()) {
            if (command.getCommandValue() == value) {
                return command;
            }
        }
        return UNKNOWN;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public DataAction<MedicineDevice> getAction() {
        return null;
    }

    @Override
    public Command getWaitCommand(MedicineDevice connection) {
        return null;
    }

    @Override
    public Command nextCommand(MedicineDevice connection) {
        return null;
    }
}
