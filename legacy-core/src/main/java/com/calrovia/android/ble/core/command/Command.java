/*
 * Maps the one-byte command codes of the band's protocol to enum constants and gives a few of them
 * reply logic. For an incoming packet, decode turns the payload into measure data through
 * MeasureFactory. getAction returns a DataAction that builds a reply and writes it through the
 * device's link layer. nextCommand names the command that should follow. Most replies start with
 * the two bytes from hex AA01 followed by the command byte. The binding flow is a chain kept
 * through device flags (binding, recovery, confirmBind). PEDOMETER_PARING_STATE or
 * PEDOMETER_PAIRING_RANDOM leads to PEDOMETER_PAIRING_CONFIRM, which leads to PUSH_CONTROL_STATUS.
 */
package com.calrovia.android.ble.core.command;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.config.SynchronizeData;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.util.TimeUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.ListMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Each constant stores its code in commandValue. Constants without a body inherit the base
 * getAction, getWaitCommand and nextCommand, which all return null, so they only decode data.
 */
public enum Command
        implements com.calrovia.android.ble.core.serializer.Command<PedometerDevice, CommandPacket> {

    /**
     * fromCommand returns UNKNOWN for any value that matches no constant. A value of 0xFF resolves
     * to EXCEPTION.
     */
    EXCEPTION(0xFF),
    UNKNOWN(0xFE),

    /**
     * 实时心跳
     */
    REALTIME_HR(0x00),


    HEART_RATE_ALL(0x10),


    PITCH_DATA(0x13),

    /**
     * 运动数据
     */
    SPORT_REPORT_NEW(0x14),

    NEW_DAILY_MEASURE_DATA(0x1B),

    PRESSURE_DATA(0x1D),


    /**
     * Answers the band's login. The payload shape depends on binding mode and the recovery flag,
     * and the packet is sent either as LOGIN or as RECOVERY.
     */
    LOGIN(0x62) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {
                byte[] payload;
                // 绑定模式
                if (device.isBinding()) {
                    // In binding mode with recovery set, the fixed ASCII text "check mode"
                    // replaces the bind code. The buffer is sized 2 plus the text length so it
                    // fills exactly.
                    if (device.getRecovery()) {
                        byte[] checkData = "check mode".getBytes();
                        payload = ByteBuffer.allocate(2 + checkData.length)
                                .put(HexUtils.hexStringToBytes("AA01"))
                                .put(checkData)
                                .array();
                    } else {
                        // Two prefix bytes plus the bind code fill the 3-byte buffer.
                        payload = ByteBuffer.allocate(3)
                                .order(ByteOrder.BIG_ENDIAN)
                                .put(HexUtils.hexStringToBytes("AA01"))
                                .put(device.getDeviceInfo().getBindCode())
                                .array();
                    }
                } else {
                    // Nine bytes hold the 2 prefix bytes, 0x01 and a trailing 2, which leaves 5
                    // bytes for the UTC bytes and time zone together. Putting more than 5 bytes
                    // throws BufferOverflowException, and putting fewer leaves zeros.
                    payload = ByteBuffer.allocate(9)
                            .order(ByteOrder.BIG_ENDIAN)
                            .put(HexUtils.hexStringToBytes("AA01"))
                            .put((byte) 0x01)
                            .put(TimeUtils.getUtcBytes())
                            .put(TimeUtils.getTimeZone())
                            .put((byte) 2)
                            .array();
                }
                CommandPacket commandPacket = new CommandPacket();
                // (byte) 128 sets the high bit of the first serial byte. ResponseFrame.fromBytes
                // tests that same bit on incoming headers.
                commandPacket.setPacketSerialNumber(new byte[]{(byte) 128, 0x01});
                commandPacket.setPayload(payload);
                // The command is chosen while the recovery flag is still set, so the clear below
                // must stay after this check. Otherwise a recovery login would go out as LOGIN.
                if (device.getRecovery()) {
                    commandPacket.setCommand(RECOVERY);
                } else {
                    commandPacket.setCommand(LOGIN);
                }
                commandPacket.setAckFrame(false);
                // Clears the flag so the next login is built as a normal one. It is cleared
                // whether or not the device was binding.
                device.setRecovery(false);
                device.getlLayer().writeValue(commandPacket, null);
            };
        }
    },

    TLV_SETTINGS(0xFB),

    /**
     * After a recovery exchange, clears the flag and drops the connection temporarily. It then
     * returns the default follow-up, which is null.
     */
    RECOVERY(0xFD) {
        @Override
        public com.calrovia.android.ble.core.serializer.Command<PedometerDevice, CommandPacket> nextCommand(
                PedometerDevice device) {
            device.setRecovery(false);
            device.tempDisconnect();
            return super.nextCommand(device);
        }
    },


    /**
     * 包序协议
     **/
    PACKET_RESPONSE_COMMAND(0x01),

    /**
     * 手机消息
     **/
    PUSH_CALL_MESSAGE(0x02),

    /**
     * 推送ANCS信息
     */
    PUSH_ANCS_MESSAGE(0x03),

    /**
     * 推送用户信息
     */
    PUSH_USER_INFO_TO_PEDOMETER(0x68),

    /**
     * 推送闹钟
     **/
    PUSH_ALARM_CLOCK_TO_PEDOMETER(0x69),

    /**
     * 推送来电提醒开关
     */
    PUSH_CALLS_TO_REMIND_TO_PEDOMETER(0x6a),

    PUSH_HEART_RATE_DETECTION_PEDOMETER(0x6D),

    /**
     * 推送久坐到手环
     **/
    PUSH_SEDENTARY_TO_PEDOMETER(0x6E),

    PUSH_ANTI_LOST(0x6F),
    /**
     * 推送心跳检测功能开关
     */
    PUSH_HEART_DETECTION(0x76),
    /**
     * 推送夜间模式
     */
    PUSH_ATNIGHT(0x77),
    /**
     * 勿扰设置
     */
    PUSH_DISTURB(0xB3),

    PUSH_MESSAGE_REMINDER_APP_ID_ENABLE(0xB6),

    NEW_EVENT_REMINDER(0xB8),
    //佩戴
    PUSH_WEARING_WAY(0x7A),

    PUSH_SCREEN_MODE(0x7D),

    PUSH_PAGE_CUSTOM(0x7E),
    /**
     * 睡眠解析结果
     */
    SLEEP_ANALYSIS_RESULT(0x82),
    /**
     * 血氧测量数据
     */
    BLOOD_OXYGEN(0x83),
    /**
     * 冥想数据
     */
    MEDITATION(0x84),
    /**
     * 静息心率数据
     */
    RESTING_HEART_RATE(0x85),
    /**
     * 历史步数
     */
    STEP_HISTORY(0x86),

    /**
     * 请求今日步数
     */
    STEP_TODAY(0x88),

    /**
     * 请求今日心率
     */
    HEARTRATE_TODAY(0x89),

    DATA_RECEIVE_END(0x8B) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {

                // The payload is read big-endian. Byte 3 holds the type of the data set that just
                // finished syncing.
                ByteBuffer bf = ByteBuffer.wrap(received.getPayload())
                        .order(ByteOrder.BIG_ENDIAN);
                bf.position(3);

                // valueOf may give null for an unrecognised code. The log line handles that, and
                // the acknowledgement is still sent.
                SynchronizeData.Type type = SynchronizeData.Type.valueOf(ByteUtils.toInt(bf.get()));
                Logger.i("synchronize data finish: " + (type != null ? type.name() : "unregonized data type"));

                CommandPacket commandPacket = new CommandPacket();
                commandPacket.setPacketSerialNumber(received.getPacketSerialNumber());
                commandPacket.setAckFrame(false);
                // The 4-byte acknowledgement echoes the received command code after the prefix and
                // ends with 0x01. For example, a DATA_RECEIVE_END packet gives AA 01 8B 01.
                commandPacket.setPayload(ByteBuffer.allocate(4)
                        .put(HexUtils.hexStringToBytes("AA01"))
                        .put((byte) received.getBasicCommand().getCommandValue())
                        .put((byte) 0x01)
                        .array());
                // The reply reuses the received serial number and command. The cast requires the
                // received basic command to be a constant of this enum, or a ClassCastException is
                // thrown.
                commandPacket.setCommand((Command) received.getBasicCommand());
                device.getlLayer().writeValue(commandPacket, null);
            };
        }
    },
    /**
     * 血氧设置
     */
    SLEEP_BLOOD_OXYGEN(0x8E),

    /**
     * 表盘样式
     */
    PUSH_CLOCK_DIA_STYLE(0xA1),

    /**
     * 自动识别运动
     */
    PUSH_AUTO_RECOGNITION(0xA2),

    /**
     * 推送事件提醒
     */
    PUSH_EVENT_REMINDER(0xA3),


    PUSH_ENCOURAGE_MULTI(0xA5),

    /**
     * 推送Weather 到手环
     */
    PUSH_WEATHER(0xA6),

    /**
     * 推送单位
     */
    PUSH_UNIT(0x78),

    /**
     * 推送时间格式
     */
    PUSH_TIME_FORMAT(0x79),


    /**
     * 心率阀值提醒推送指令 0xA8
     */
    PUSH_HEART_RATE_ALERT(0xA8),

    /**
     * 推送GPS状态 0xA7
     */
    PUSH_GPS_STATE(0xA7),

    /**
     * 推送动作控制开关指令
     */
    PUSH_CONTROL_STATUS(0xA9) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {
                // The payload is the 2 prefix bytes, the command byte, a four-byte zero and a
                // one-byte zero: 2+1+4+1 fills the 8 bytes exactly.
                byte[] checkData = ByteBuffer.allocate(8)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put(HexUtils.hexStringToBytes("AA01"))
                        .put((byte) PUSH_CONTROL_STATUS.getCommandValue())
                        .putInt(0)
                        .put((byte) 0)
                        .array();
                CommandPacket commandPacket = new CommandPacket();
                commandPacket.setAckFrame(false);
                commandPacket.setCommand(PUSH_CONTROL_STATUS);
                commandPacket.setPayload(checkData);
                // Uses a fixed serial number of 128, 3 instead of echoing one, like LOGIN's 128,
                // 1.
                commandPacket.setPacketSerialNumber(new byte[]{(byte) 128, 3});
                device.getlLayer().writeValue(commandPacket, null);
            };


        }
    },

    /**
     * 推送运动模式信息
     */
    PUSH_SPORTS_INFO(0xAB),
    /**
     * 推送游泳模式信息
     */
    PUSH_SWIMMING_INFO(0xAC),

    /**
     * 推送设备系统语言设置
     */
    PUSH_LANGUAGE(0xAA),

    /**
     * 推送设备功能状态设置
     */
    PUSH_FUNCTION_SWITCH(0xAD),

    /**
     * 推送激励信息设置
     */
    PUSH_MOMBO_PLUS_ENCOURAGE_INFO(0x70),

    /**
     * 推送心率区间设置
     */
    PUSH_MOMBO_PLUS_HEART_RATE_RANGE(0x71),

    /**
     * 推送按年龄的心率区间
     */
    PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE(0x74),

    /**
     * 请求手环配置信息
     */
    QUERY_DEVICE_CONFIG_INFO(0x66) {

    },


    /**
     * 手环信息设置
     */
    PEDOMETER_DEVICE_INFO(0x50) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {
                // The fixed fields take 26 of the 30 bytes: prefix, command, two floats, one byte,
                // two ints and six single bytes. That leaves exactly 4 bytes for getUtcBytes.
                byte[] payloadA = ByteBuffer.allocate(30)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put(HexUtils.hexStringToBytes("AA01"))
                        .put((byte) PEDOMETER_DEVICE_INFO.getCommandValue())
                        .put(TimeUtils.getUtcBytes())
                        .putFloat(75f)
                        .putFloat(1.8f)
                        .put((byte) 1)
                        .putInt(7000)
                        .putInt(0)
                        .put((byte) 0)
                        .put((byte) 1)
                        .put((byte) 8)
                        .put((byte) 0)
                        .put((byte) 22)
                        .put((byte) 0)
                        .array();
                // The connection is marked CONNECTED as soon as this request arrives, before the
                // reply is queued.
                device.updateConnectStatus(ConnectionState.CONNECTED);
                CommandPacket commandPacketAA = new CommandPacket();
                commandPacketAA.setAckFrame(false);
                commandPacketAA.setCommand(PEDOMETER_DEVICE_INFO);
                commandPacketAA.setPayload(payloadA);
                // Echoing the received serial number ties the reply to the band's request.
                commandPacketAA.setPacketSerialNumber(received.getPacketSerialNumber());
                device.getlLayer().writeValue(commandPacketAA, null);


            };
        }
    },

    /**
     * 日常测量数据
     */
    DAILY_MEASUREMENT_DATA(0x51),

    /**
     * 睡眠数据
     */
    SLEEP_DATA(0x52),

    /**
     * 心率数据
     */
    HEART_RATE_DATA(0x53),

    /**
     * 每小时数据数据
     */
    PER_HOUR_MEASUREMENT_DATA(0x57),

    /**
     * 游泳圈数
     */
    SWIMMING_LAPS(0x64),


    /**
     * 上传配置信息
     */
    UPLOAD_DEVICE_CONFIG_INFO(0x67),

    /**
     * 实时运动数据
     */
    RUNNING_STATUS_DATA(0x72),

    /**
     * 实时运动心率数据
     */
    RUNNING_HEART_RATE_DATA(0x73),

    /**
     * 心率分布统计
     */
    HEART_RATE_STATISTICS(0x75),

    /**
     * 实时运动卡路里数据
     */
    RUNNING_CALORIE_DATA(0x7F),

    /**
     * 运动控制
     */
    SPORT_CONTROL(0xAF),

    /**
     * 判断对设备的控制操作(开始、暂停、继续、结束运动)
     */

    PEDOMETER_CONTROL(0xC0),

    /**
     * 发送APP确认开始运动
     */
    PEDOMETER_REPORT_APPLY_SPORT_STATUS(0xEB),

    /**
     * 运动模式设置的指令
     */
    SPORTS_MODE_NOTIFY(0xE1),
    /**
     * 运动状态数据
     */
    SPORTS_STATUS_DATA(0xE2),
    /**
     * APP绑定手环 确认
     */
    PEDOMETER_PARING_STATE(0xE3) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {
                ByteBuffer bf = ByteBuffer.wrap(received.getPayload())
                        .order(ByteOrder.BIG_ENDIAN);
                bf.position(3);
                // Byte 3 is the pairing status. A value of 1 means the band cancelled and 2 means
                // it unbound, and both end with a disconnect. Any other value marks the bind as
                // confirmed.
                int status = ByteUtils.toInt(bf.get());
                if (status == 1) {
                    device.getBindReceiver().onReceiveBindState(BindState.CANCELED_BY_DEVICE);
                    device.disconnect();
                } else if (status == 2) {
                    device.getBindReceiver().onReceiveBindState(BindState.UNBIND_SUCCESS);
                    device.disconnect();
                } else {
                    // This flag is what nextCommand checks to move on to
                    // PEDOMETER_PAIRING_CONFIRM.
                    device.setConfirmBind(true);
                }
            };
        }

        @Override
        public com.calrovia.android.ble.core.serializer.Command<PedometerDevice, CommandPacket> nextCommand(PedometerDevice device) {
            // Without a confirmed bind there is no follow-up, which covers the cancelled and
            // unbound cases.
            if (device.isConfirmBind()) {
                // This constant shares code 0xE3 with PEDOMETER_PAIRING_CONFIRM. Because
                // fromCommand scans in declaration order, it resolves 0xE3 to
                // PEDOMETER_PARING_STATE.
                return PEDOMETER_PAIRING_CONFIRM;
            }
            return null;
        }
    },
    /**
     * 实时上报运动消息
     */
    SPORTS_PACE_DATA(0xE4),


    /**
     * 运动心率数据
     */
    SPORTS_HEART_RATE_DATA(0xE5),


    /**
     * 实时上报卡路里消耗数据
     */

    SPORTS_CALORIE_DATA(0xE6),

    /**
     * 实时上报心率
     */
    HEART_BEAT_DATA(0xE8),

    DEVICE_LOG_INFO(0xEA),

    NEW_MEASURE_DATA(0xE9),

    /**
     * 蓝牙配对随机码
     */
    PEDOMETER_PAIRING_RANDOM(0x7B) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {
                // The six ASCII bytes after offset 3 are read, so the payload needs at least 9
                // bytes or bf.get throws BufferUnderflowException.
                ByteBuffer bf = ByteBuffer.wrap(received.getPayload())
                        .order(ByteOrder.BIG_ENDIAN);
                bf.position(3);
                byte[] data = new byte[6];
                bf.get(data);
                Logger.i(new String(data));
                // Stores the code as text on the device info for the later pairing step.
                device.getDeviceInfo().setRandomNumber(HexUtils.asciiCodeBytes2String(data));
                // The user is asked for the code only when a bind receiver exists and the bind
                // code is not 0x05. With 0x05, nextCommand goes straight to confirmation instead.
                if (device.getBindReceiver() != null && device.getDeviceInfo().getBindCode() != 0x05) {
                    device.getBindReceiver().onReceiveRandomNumberRequest();
                }
            };
        }

        @Override
        public com.calrovia.android.ble.core.serializer.Command<PedometerDevice, CommandPacket> nextCommand(
                PedometerDevice device) {

            if (device.getDeviceInfo().getBindCode() == 0x05) {
                return PEDOMETER_PAIRING_CONFIRM;
            }
            return null;
        }

    },

    /**
     * app 绑定手环 请求
     */
    PEDOMETER_PAIRING_CONFIRM(0xE3) {

        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {
                // The 18 bytes hold prefix (2), command (1), 0x00 (1), a trailing 2 (1) and two
                // floats (8). That leaves 5 bytes for UTC plus time zone, the same split as the
                // LOGIN payload.
                byte[] payloadA = ByteBuffer.allocate(18)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put(HexUtils.hexStringToBytes("AA01"))
                        .put((byte) PEDOMETER_PAIRING_CONFIRM.getCommandValue())
                        .put((byte) 0x0)
                        .put(TimeUtils.getUtcBytes())
                        .put(TimeUtils.getTimeZone())
                        .put((byte) 2)
                        .putFloat(75f)
                        .putFloat(1.8f)
                        .array();

                CommandPacket commandPacketAA = new CommandPacket();
                commandPacketAA.setAckFrame(false);
                commandPacketAA.setPayload(payloadA);
                commandPacketAA.setPacketSerialNumber(received.getPacketSerialNumber());
                commandPacketAA.setCommand(PEDOMETER_PAIRING_CONFIRM);
                device.getlLayer().writeValue(commandPacketAA, null);

                // The state updates follow the write: binding mode ends, the device id is recorded
                // as bonded, and the receiver is told of success. This action calls
                // getBindReceiver without a null check.
                device.setBinding(false);
                BleDeviceManager.getDefaultManager().addBondedMac(device.getId());
                device.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
            };
        }

        @Override
        public com.calrovia.android.ble.core.serializer.Command<PedometerDevice, CommandPacket> nextCommand(PedometerDevice device) {
            // A confirmed bind is always followed by PUSH_CONTROL_STATUS.
            return PUSH_CONTROL_STATUS;
        }
    },


    REQUEST_DATA(0xF0),

    /**
     * 音乐控制
     */
    MUSIC_CONTROL(0xF2),

    /**
     * 喝水提醒
     */
    DRINK_WATER_REMINDER(0xF4),

    /**
     * A5手表经期提醒
     */
    HEART_PERIOD(0xF6),

    /**
     * A5手表文件传输之推送FILE_DIAL指令
     */
    FILE_DIAL_PUSH(0xF9) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            // Starts a file transfer by having the device's file link layer send the file header.
            return (received, device) -> device.getA5FileLLayer().writeHeaderFile();
        }
    },

    /**
     * A5手表文件传输之确认FILE_DIAL指令
     */
    FILE_DIAL_CONFIRM(0xFA) {
        @Override
        public DataAction<PedometerDevice> getAction() {
            return (received, device) -> {
                // 无需处理
            };
        }
    };


    /**
     * Holds the code passed to the constructor. fromCommand matches it against the int value as
     * given, so callers must pass the unsigned form, such as 0xE3 and not -29.
     */
    int commandValue;

    Command(int commandValue) {
        this.commandValue = commandValue;
    }

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public List<AbstractMeasureData> decode(CommandPacket packet, PedometerDevice device) {
        try {
            // The factory picks the data class for this constant. A null result means the command
            // carries no measure data, and an empty list is returned.
            AbstractMeasureData data = MeasureFactory.getInstance().create(this);
            if (data == null) {
                return Collections.emptyList();
            }
            List<AbstractMeasureData> result;

            // A list-type data object decodes the payload into several records. Any other type
            // decodes itself and is wrapped as a single-item list.
            if (data instanceof ListMeasureData) {
                result = ((ListMeasureData) data).decodeList(packet.getPayload());
            } else {
                data.decode(packet.getPayload());
                result = Collections.singletonList(data);
            }

            // Optional lets the loop tolerate a null list from decodeList. Every record gets its
            // id and device info before return.
            Stream.of(Optional.ofNullable(result).orElse(Collections.emptyList()))
                .forEach(d -> attachIdAndDevice(device, d));
            return result;
        } catch (Exception e) {
            // Any decoding exception is logged with the raw payload bytes and turned into an empty
            // list.
            Logger.e(e, e.getMessage() + " for data: " + Arrays.toString(packet.getPayload()));
        }
        return Collections.emptyList();
    }

    /**
     * Gives each decoded record a fresh random UUID and the source device's info, so records from
     * one packet get distinct ids.
     */
    private static void attachIdAndDevice(PedometerDevice device, AbstractMeasureData data) {
        data.setId(UUID.randomUUID().toString());
        data.setDeviceInfo(device.getDeviceInfo());
    }


    /**
     * Linear scan over values(): the first constant whose code matches wins, otherwise UNKNOWN.
     */
    public static Command fromCommand(int value) {
        for (Command command : values()) {
            if (command.getCommandValue() == value) {
                return command;
            }
        }
        return UNKNOWN;
    }

    /**
     * Null here means the caller has no reply to send for this command.
     */
    @Override
    public DataAction<PedometerDevice> getAction() {
        return null;
    }

    @Override
    public com.calrovia.android.ble.core.serializer.Command getWaitCommand(PedometerDevice device) {
        return null;
    }

    /**
     * Null ends the command chain. Constants that continue a flow override this.
     */
    @Override
    public com.calrovia.android.ble.core.serializer.Command<PedometerDevice, CommandPacket> nextCommand(PedometerDevice device) {
        return null;
    }


}
