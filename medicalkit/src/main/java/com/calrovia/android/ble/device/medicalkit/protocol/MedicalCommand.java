/*
 * Lists each protocol command with its wire byte and gives some of them an action and a successor,
 * forming the handshake and sync chains. The check-code reply leads to bind or bind confirmation.
 * Device info leads to UTC sync, then data sync, and data replies lead to the ack. Request actions
 * build a MedicalPacket and write it through the device's layer, while reply actions read the
 * received payload. decode turns every reply into Medicine records and holds them in
 * HoldingMeasureData until the last one arrives.
 */
package com.calrovia.android.ble.device.medicalkit.protocol;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.Battery;
import com.calrovia.android.ble.core.application.model.DeviceBroadcastMessage;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.HoldingMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.medicalkit.model.Medicine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public enum MedicalCommand implements MeasureCommand<MedicalDevice, MedicalPacket> {

    /**
     * fromCommand returns UNKNOWN for any byte that no other constant carries.
     */
    UNKNOWN(0x00),

    CHECK_CODE_REQ(0xA3),
    CHECK_CODE_RES(0xA4) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                // The payload keeps the command byte at index 0, so index 1 is the first byte
                // after the command.
                int subCommand= UnsignedBytes.toInt(info.getPayload()[1]);
                if (subCommand==0x0B0){
                    Log.i(EventType.NOR, device.getId(), "校验成功");
                } else {
                    // Any status other than 0xB0 drops the link, and only a device in the middle
                    // of binding is also told that binding failed.
                    device.disconnect();
                    if (device.isBinding()) {
                        device.getBindReceiver().onReceiveBindState(BindState.FAILED);
                    }
                }
            };
        }

        @Override
        public MeasureCommand nextCommand(MedicalDevice device) {
            // The chain continues whatever the status: a new pairing asks to bind, while an
            // already paired device goes straight to the bind confirmation.
            return device.isBinding()?BIND_REQ:BIND_RES_RESULT;
        }
    },

    BIND_REQ(0x01) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                MedicalPacket packet = new MedicalPacket();
                packet.setCommand(MedicalCommand.BIND_REQ);
                // With no payload this packet is 07 01 01 F7: header, a length of 1 for the
                // command alone, command 0x01, then the checksum (7+1+1=9, and 256-9=247).
                packet.wrapBytes(null);
                device.getlLayer().writeValue(packet, null);
            };
        }

    },
    BIND_RES(0x02) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                // Read as a signed byte. Status 0x02 ends binding, disconnects and reports
                // CANCELED_BY_DEVICE; any other status leaves state as it is.
                int subCommand= info.getPayload()[1];
                if(subCommand==0x02){
                    device.setBinding(false);
                    device.disconnect();
                    device.getBindReceiver().onReceiveBindState(BindState.CANCELED_BY_DEVICE);
                }
            };
        }

        @Override
        public MeasureCommand nextCommand(MedicalDevice device) {
            return BIND_RES_RESULT;
        }
    },
    BIND_RES_RESULT(0x03) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                //发送绑定确认包
                if(device.isBinding()){
                    // Only a pending bind records the MAC as bonded and reports success. Clearing
                    // the flag first means a repeated reply will not report success twice.
                    device.setBinding(false);
                    BleDeviceManager.getDefaultManager().addBondedMac(device.getId());
                    device.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
                }
                // The confirmation packet and the CONNECTED state happen on every pass, so a
                // reconnecting paired device also ends here.
                MedicalPacket packet = new MedicalPacket();
                packet.setCommand(BIND_RES_RESULT);
                packet.wrapBytes(null);
                device.getlLayer().writeValue(packet,null);
                device.updateConnectStatus(ConnectionState.CONNECTED);
            };
        }
    },
    DEVICE_INFO_REQ(0x04) {
        @Override
        public MeasureCommand nextCommand(MedicalDevice device) {
            return SYNC_UTC;
        }

        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                byte[] payload = info.getPayload();
                // Battery percent is the unsigned byte after the command, so 0xFF reads as 255
                // rather than -1.
                int battery = UnsignedBytes.toInt(payload[1]);
                Battery m = new Battery();
                m.setBatteryPercent(battery);
                device.getDeviceInfo().setBattery(m);
            };
        }
    },
    SYNC_UTC(0x05) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                MedicalPacket packet = new MedicalPacket();
                packet.setCommand(MedicalCommand.SYNC_UTC);
                // Seconds since the Unix epoch, cut to an int and written big-endian. The
                // resulting packet is 8 bytes with a length byte of 5.
                int seconds = (int) (System.currentTimeMillis() / 1000);
                packet.wrapBytes(ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(seconds));
                device.getlLayer().writeValue(packet, null);
            };
        }

        @Override
        public MeasureCommand nextCommand(MedicalDevice device) {
            return SYNC_DATA;
        }
    },
    SYNC_UTC_RES(0x06),

    FIND_DEVICE(0x08) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                MedicalPacket packet = new MedicalPacket();
                packet.setCommand(MedicalCommand.FIND_DEVICE);
                packet.wrapBytes(null);
                device.getlLayer().writeValue(packet,null);
            };
        }
    },
    FIND_DEVICE_RESP(0x09) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                DeviceBroadcastMessage message = new DeviceBroadcastMessage();
                message.setMessageType(1);
                // Errors from the consumer are logged with the device id so they do not escape the
                // action.
                try {
                    device.getConsumer().accept(message);
                }catch (Exception e){
                    Log.e(EventType.NOR, device.getId(),e.getMessage());
                }
            };
        }
    },
    CLOCK_SET(0x30) {
        @Override
        public MeasureCommand getWaitCommand(MedicalDevice device) {
            // Delegates to the enum default, which returns null.
            return super.getWaitCommand(device);
        }
    },
    CLOCK_SET_RES(0x31) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                CountDownLatch setClockReceiver = device.getSetClockReceiver();
                // The latch is only set by MedicalDevice.updateConfig for a clock config, so it
                // stays null until one is sent; a count of zero means it was already released.
                if(setClockReceiver!=null&&setClockReceiver.getCount()>0L){
                    setClockReceiver.countDown();
                }
            };
        }
    },
    SYNC_DATA(0x0A) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                //获取药品数据
                MedicalPacket packet = new MedicalPacket();
                packet.setCommand(SYNC_DATA);
                packet.wrapBytes(null);
                device.getlLayer().writeValue(packet, null);
            };
        }
    },
    /**
     * Has no action of its own: its records come through decode, and the chain then moves to
     * SYNC_DATA_ACK.
     */
    SYNC_DATA_RES(0x32) {
        @Override
        public MeasureCommand nextCommand(MedicalDevice device) {
            return SYNC_DATA_ACK;
        }
    },
    SYNC_DATA_ACK(0x0B) {
        @Override
        public DataAction<MedicalDevice> getAction() {
            return (info, device) -> {
                // The ack is sent only once HoldingMeasureData reports all Medicine records
                // received; earlier calls do nothing.
                if (HoldingMeasureData.getHoldingMeasureData().isReceiveDone(Medicine.class.getName())) {
                    MedicalPacket packet = new MedicalPacket();
                    packet.setCommand(SYNC_DATA_ACK);
                    // The count is cast to a byte, so 3 records give 07 02 0B 03 E9 (7+2+11+3=23,
                    // and 256-23=233). Counts above 255 wrap around.
                    packet.wrapBytes(ByteBuffer.allocate(1).put((byte) ((HoldingMeasureData.getHoldingMeasureData().getSize(Medicine.class.getName())))));
                    device.getlLayer().writeValue(packet,null);
                    // Clearing after the ack lets the next sync start from an empty holding list.
                    HoldingMeasureData.getHoldingMeasureData().clear(Medicine.class.getName());
                }
            };
        }
    }


    ;


    /**
     * The wire byte for this command; getCommandId below always returns 0 instead.
     */
    private int commandValue;

    MedicalCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    @Override
    public List<AbstractMeasureData> decode(MedicalPacket medicalPacket, MedicalDevice device) {
        try {
            List<AbstractMeasureData> result = new ArrayList<>();
            Medicine medicine = new Medicine();
            medicine.decode(medicalPacket.getPayload());
            // A record with a count of zero is dropped without being held.
            if (medicine.getCount() == 0) return result;
            HoldingMeasureData.getHoldingMeasureData().put(medicine.getClass().getName(), medicine);
            // only hand out the records once the device has sent all of them
            if (!medicine.waitReside()) {
                // While waitReside is true the record stays held and an empty list is returned.
                // Once it is false, all held records are returned together, each with a new random
                // id and the device's info.
                List<AbstractMeasureData> heldData = HoldingMeasureData.getHoldingMeasureData().getHoldsMeasureData().get(medicine.getClass().getName());
                result.addAll(heldData);
                Stream.of(Optional.ofNullable(result).orElse(Collections.emptyList()))
                        .forEach(e -> {
                            AbstractMeasureData data = e;
                            data.setId(UUID.randomUUID().toString());
                            data.setDeviceInfo(device.getDeviceInfo());
                        });
            }
            return result;
        } catch (Exception e) {
            // Any decode failure is logged with the raw payload and returns an empty list instead
            // of throwing.
            Log.e(EventType.BLE, device.getId(), e.getMessage() + " for data: " + Arrays.toString(medicalPacket.getPayload()));
        }
        return Collections.emptyList();
    }

    public static MedicalCommand fromCommand(int value) {
        // Linear scan over values(); all wire bytes are distinct, so at most one constant matches.
        for (MedicalCommand command : MedicalCommand.values()) {
            if (command.getCommandValue() == value) {
                return command;
            }
        }
        return MedicalCommand.UNKNOWN;
    }

    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public int getCommandId() {
        return 0;
    }

    @Override
    public DataAction<MedicalDevice> getAction() {
        return null;
    }

    @Override
    public MeasureCommand getWaitCommand(MedicalDevice device) {
        return null;
    }

    @Override
    public MeasureCommand nextCommand(MedicalDevice device) {
        return null;
    }
}
