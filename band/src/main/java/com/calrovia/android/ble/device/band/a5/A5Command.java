/*
 * Maps each band protocol command to its one-byte wire value and, for a few commands, to the reply
 * or follow-up behaviour the app runs when that command is handled. Frames are matched to a
 * constant through fromCommand, turned into measure data through decode, and handled through
 * getAction, whose lambdas build a payload, wrap it in an A5TLFrame and write it through the
 * peripheral's A5LLayer. nextCommand lets a handler chain into another command, as pairing does:
 * the random-number or pairing-state step can lead to PEDOMETER_PAIRING_CONFIRM, which leads to
 * PUSH_CONTROL_STATUS. Handlers share state through the recovery, binding and confirmBind flags on
 * A5Peripheral, so an action must run before the nextCommand that reads the flag it sets.
 */
package com.calrovia.android.ble.device.band.a5;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.BasicCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.command.IAction;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.band.model.config.SynchronizeData;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The constructor argument is the wire value; constants without a body inherit the defaults at the
 * end of the enum, which give no action, no wait command and no next command.
 */
public enum A5Command implements BasicCommand<A5Peripheral, A5TLFrame> {
    /**
     * AppException
     */
    EXCEPTION(0xFF),
    /**
     * UNKNOWN
     */
    UNKNOWN(0xFE),
    /**
     * 实时心率
     */
    REALTIME_HR(0x00),

    /**
     * 实时所有心率数据
     */
    HEART_RATE_ALL(0x10),

    /**
     * 运动态数据协议
     */
    PITCH_DATA(0x13),

    /**
     * SportReport
     */
    SPORT_REPORT_NEW(0x14),

    /**
     * 最新每日数据
     */
    NEW_DAILY_MEASURE_DATA(0x1B),
    /**
     * 血压（心率、hrv）序列
     */
    PRESSURE_DATA(0x1D),

    /**
     * LoginRequest
     */
    LOGIN(0x62) {
        // Builds the login request from the peripheral's binding and recovery flags; the incoming
        // frame is not read.
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // Every payload starts with the same two prefix bytes and each buffer is allocated
                // to the payload length, because array() returns the whole backing array, trailing
                // zeros included.
                byte[] payload;
                if (peripheral.isBinding()) {
                    if (peripheral.getRecovery()) {
                        // Recovery while binding sends the prefix plus the bytes of the text, 2 +
                        // 10 = 12 bytes under a UTF-8 or ASCII default charset.
                        payload = ByteBuffer.allocate(2 + "check mode".getBytes().length)
                            .put(DataUtils.hexStringToBytes("AA01"))
                            .put("check mode".getBytes())
                            .array();
                    } else {
                        // Binding without recovery sends the prefix plus the single bind-code byte
                        // from the device info, 3 bytes.
                        payload = ByteBuffer.allocate(3)
                            .order(ByteOrder.BIG_ENDIAN)
                            .put(DataUtils.hexStringToBytes("AA01"))
                            .put(peripheral.getDeviceInfo().getBindCode())
                            .array();
                    }
                } else {
                    // Not binding: prefix, 0x01, the UTC bytes, the time zone and 0x02 in 9 bytes,
                    // so the UTC and time-zone bytes together have 5 bytes of room; more would
                    // throw BufferOverflowException.
                    payload = ByteBuffer.allocate(9)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte)0x01)
                        .put(DateUtils.getUtcBytes())
                        .put(DateUtils.getTimeZone())
                        .put((byte)0x02)
                        .array();
                }

                A5TLFrame a5TLFrame = new A5TLFrame();
                // Fixed serial number; its first byte 0x80 has the top bit set, the mark
                // A5LLFrame.fromBytes reads as a packet's first frame.
                a5TLFrame.setPacketSerialNumber(new byte[] {(byte)0x80, (byte)0x01});
                a5TLFrame.setPayload(payload);
                // The recovery flag is read again before it is cleared below, so a login built
                // while recovery is set goes out as RECOVERY; when not binding, that RECOVERY
                // frame carries the 9-byte unbound payload.
                if (peripheral.getRecovery()) {
                    a5TLFrame.setCommand(RECOVERY);
                } else {
                    a5TLFrame.setCommand(LOGIN);
                }
                a5TLFrame.setAckFrame(false);
                // Cleared on every login, so recovery affects a single login unless it is set
                // again.
                peripheral.setRecovery(false);
                ((A5LLayer)peripheral.getlLayer()).writeValue(a5TLFrame, null);
            };
        }
    },

    /**
     * 配置参数ACK
     */
    TLV_SETTINGS(0xFB),

    /**
     * ClearUp
     */
    RECOVERY(0xFD) {
        // Clears recovery again and drops the connection through tempDisconnect, then returns the
        // enum default, null, so no command follows.
        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            peripheral.setRecovery(false);
            peripheral.tempDisconnect();
            return super.nextCommand(peripheral);
        }
    },
    /**
     * PACKET RESPONSE COMMAND
     */
    PACKET_RESPONSE_COMMAND(0x01),
    /**
     * PushCallMessage
     */
    PUSH_CALL_MESSAGE(0x02),
    /**
     * PushANCSMessage
     */
    PUSH_ANCS_MESSAGE(0x03),
    /**
     * PushUserInfoToPedometer
     */
    PUSH_USER_INFO_TO_PEDOMETER(0x68),
    /**
     * PushAlarmClockToPedometer
     */
    PUSH_ALARM_CLOCK_TO_PEDOMETER(0x69),
    /**
     * PushCallsToRemindToPedometer
     */
    PUSH_CALLS_TO_REMIND_TO_PEDOMETER(0x6A),
    /**
     * PushHeartRateDetectionPedometer
     */
    PUSH_HEART_RATE_DETECTION_PEDOMETER(0x6D),
    /**
     * PushSedentaryToPedometer
     */
    PUSH_SEDENTARY_TO_PEDOMETER(0x6E),
    /**
     * PUSH_ANTI_LOST
     */
    PUSH_ANTI_LOST(0x6F),
    /**
     * PushHeartDetection
     */
    PUSH_HEART_DETECTION(0x76),
    /**
     * PushATNight
     */
    PUSH_ATNIGHT(0x77),
    /**
     * PUSH_DISTURB
     */
    PUSH_DISTURB(0xB3),
    /**
     * PUSH_MESSAGE_REMINDER_APP_ID_ENABLE
     */
    PUSH_MESSAGE_REMINDER_APP_ID_ENABLE(0xB6),
    /**
     * NEW EVENT REMINDER
     */
    NEW_EVENT_REMINDER(0xB8),
    /**
     * 灭屏手环佩戴方式
     */
    PUSH_WEARING_WAY(0x7A),
    /**
     * 推送屏幕模式
     */
    PUSH_SCREEN_MODE(0x7D),
    /**
     * 自定义页面样式
     */
    PUSH_PAGE_CUSTOM(0x7E),
    /**
     * SleepAnalysisResult
     */
    SLEEP_ANALYSIS_RESULT(0x82),
    /**
     * 血氧序列
     */
    BLOOD_OXYGEN(0x83),
    /**
     * 冥想
     */
    MEDITATION(0x84),

    /**
     * RestingHeartRate
     */
    RESTING_HEART_RATE(0x85),
    /**
     * 历史步数序列
     */
    STEP_HISTORY(0x86),

    /**
     * 测量当天步数
     */
    STEP_TODAY(0x88),

    /**
     * 测量当天心率
     */
    HEARTRATE_TODAY(0x89),
    /**
     * 数据接收结束
     */
    DATA_RECEIVE_END(0x8B){
        // Logs which data type finished syncing and acknowledges the notice back to the device.
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer bf = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                // Skips the first three payload bytes, the span outgoing payloads here fill with
                // the prefix and command byte; a payload shorter than four bytes makes this or the
                // next read throw.
                bf.position(3);
                // The type lookup may give null for an unrecognised code, which the log line below
                // tolerates.
                SynchronizeData.Type type = SynchronizeData.Type.valueOf(UnsignedBytes.toInt(bf.get()));
                Log.i(EventType.NOR, peripheral.getId(), "synchronize data finish: " + (type != null ? type.name() : "unregonized data type"));
                A5TLFrame ackFrame = new A5TLFrame();
                // The ack echoes the incoming packet serial number and, below, the incoming
                // command.
                ackFrame.setPacketSerialNumber(frame.getPacketSerialNumber());
                ackFrame.setAckFrame(false);
                // Ack payload: prefix, the incoming command value, then 0x01, 4 bytes; for this
                // command the third byte is 0x8B.
                ackFrame.setPayload(ByteBuffer.allocate(4).put(DataUtils.hexStringToBytes("AA01")).put((byte)frame.getBasicCommand().getCommandValue()).put((byte)0x01).array());
                ackFrame.setCommand((A5Command)frame.getBasicCommand());
                ((A5LLayer)peripheral.getlLayer()).writeValue(ackFrame, null);
            };
        }
    },
    /**
     * SleepBloodOxygen
     */
    SLEEP_BLOOD_OXYGEN(0x8E),
    /**
     * PUSH_CLOCK_DIA_STYLE
     */
    PUSH_CLOCK_DIA_STYLE(0xA1),
    /**
     * PUSH_AUTO_RECOGNITION
     */
    PUSH_AUTO_RECOGNITION(0xA2),
    /**
     * PUSH_EVENT_REMINDER
     */
    PUSH_EVENT_REMINDER(0xA3),
    /**
     * PUSH_ENCOURAGE_MULTI
     */
    PUSH_ENCOURAGE_MULTI(0xA5),
    /**
     * PUSH_WEATHER
     */
    PUSH_WEATHER(0xA6),
    /**
     * PUSH_UNIT
     */
    PUSH_UNIT(0x78),
    /**
     * PUSH_TIME_FORMAT
     */
    PUSH_TIME_FORMAT(0x79),

    /**
     * PUSH HEART RATE ALERT
     */
    PUSH_HEART_RATE_ALERT(0xA8),
    /**
     * PUSH GPS STATE
     */
    PUSH_GPS_STATE(0xA7),

    /**
     * PUSH_CONTROL_STATUS
     */
    PUSH_CONTROL_STATUS(0xA9){
        // Sends a fixed control-status payload; the incoming frame is not read.
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // Layout: prefix 2, command value 0xA9 1, a four-byte zero int and a zero byte, 8
                // bytes in all.
                byte[] payload = ByteBuffer.allocate(8)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put(DataUtils.hexStringToBytes("AA01"))
                    .put((byte)PUSH_CONTROL_STATUS.getCommandValue())
                    .putInt(0x000000)
                    .put((byte)0x00)
                    .array();
                A5TLFrame a5TLFrame = new A5TLFrame();
                a5TLFrame.setAckFrame(false);
                a5TLFrame.setCommand(PUSH_CONTROL_STATUS);
                a5TLFrame.setPayload(payload);
                // Fixed serial 0x80 0x03, whereas the device-info and pairing-confirm replies echo
                // the incoming serial.
                a5TLFrame.setPacketSerialNumber(new byte[] {(byte)0x80, (byte)0x03});
                ((A5LLayer)peripheral.getlLayer()).writeValue(a5TLFrame, null);
            };
        }
    },

    /**
     * PUSH_SPORTS_INFO
     */
    PUSH_SPORTS_INFO(0xAB),
    /**
     * PUSH_SWIMMING_INFO
     */
    PUSH_SWIMMING_INFO(0xAC),

    /**
     * PUSH_LANGUAGE
     */
    PUSH_LANGUAGE(0xAA),
    /**
     * PUSH_FUNCTION_SWITCH
     */
    PUSH_FUNCTION_SWITCH(0xAD),

    /**
     * PUSH MOMBO PLUS ENCOURAGE_INFO
     */
    PUSH_MOMBO_PLUS_ENCOURAGE_INFO(0x70),

    /**
     * PUSH MOMBO PLUS HEART_RATE_RANGE
     */
    PUSH_MOMBO_PLUS_HEART_RATE_RANGE(0x71),
    /**
     * PUSH MOMBO PLUS HEART_RATE_RANGE_FOR_AGE
     */
    PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE(0x74),

    /**
     * QUERY_DEVICE_CONFIG_INFO
     */
    QUERY_DEVICE_CONFIG_INFO(0x66){},
    /**
     * PedometerDeviceInfo
     */
    PEDOMETER_DEVICE_INFO(0x50){
        // Replies to the device-info request with a payload of fixed values and reports the
        // connection as CONNECTED.
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // 30 bytes: prefix 2, command 1, the UTC bytes, two floats 8, one byte, two ints 8
                // and six single bytes; the fixed fields take 26, leaving 4 for the UTC bytes.
                byte[] payload = ByteBuffer.allocate(30)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put(DataUtils.hexStringToBytes("AA01"))
                    .put((byte)PEDOMETER_DEVICE_INFO.getCommandValue())
                    .put(DateUtils.getUtcBytes())
                    .putFloat(75.0f)
                    .putFloat(1.8f)
                    .put((byte)0x01)
                    .putInt(7000)
                    .putInt(0)
                    .put((byte)0x0)
                    .put((byte)0x1)
                    .put((byte)0x08)
                    .put((byte)0x0)
                    .put((byte)22)
                    .put((byte)0x0)
                    .array();
                // CONNECTED is reported when this request is handled, before the reply is written.
                peripheral.updateConnectStatus(ConnectionState.CONNECTED);
                A5TLFrame a5TLFrame = new A5TLFrame();
                a5TLFrame.setAckFrame(false);
                a5TLFrame.setCommand(PEDOMETER_DEVICE_INFO);
                a5TLFrame.setPayload(payload);
                // Echoes the request's serial number.
                a5TLFrame.setPacketSerialNumber(frame.getPacketSerialNumber());
                ((A5LLayer)peripheral.getlLayer()).writeValue(a5TLFrame, null);
            };
        }
    },

    /**
     * DailyMeasureData
     */
    DAILY_MEASUREMENT_DATA(0x51),
    /**
     * 睡眠数据
     */
    SLEEP_DATA(0x52),
    /**
     * HeartRateData
     */
    HEART_RATE_DATA(0x53),
    /**
     * MeasurementData
     */
    PER_HOUR_MEASUREMENT_DATA(0x57),
    /**
     * 游泳每趟数据
     */
    SWIMMING_LAPS(0x64),
    /**
     * 上传设备配置信息
     */
    UPLOAD_DEVICE_CONFIG_INFO(0x67),
    /**
     * 跑步数据
     */
    RUNNING_STATUS_DATA(0x72),
    /**
     * 跑步心率数据
     */
    RUNNING_HEART_RATE_DATA(0x73),
    /**
     * LIFECARE心率分区统计
     */
    HEART_RATE_STATISTICS(0x75),
    /**
     * 跑步消耗热量
     */
    RUNNING_CALORIE_DATA(0x7F),
    /**
     * 専注模式
     */
    SPORT_CONTROL(0xAF),
    /**
     * 计步器设置状态
     */
    PEDOMETER_CONTROL(0xC0),
    /**
     * 应用运动指示设置状态上报
     */
    PEDOMETER_REPORT_APPLY_SPORT_STATUS(0xEB),
    /**
     * 当前运动模式
     */
    SPORTS_MODE_NOTIFY(0xE1),
    /**
     * 专注模式状态数据
     */
    SPORTS_STATUS_DATA(0xE2),
    /**
     * 配对结果
     */
    PEDOMETER_PARING_STATE(0xE3) {
        // Reads the state byte after the three-byte header: 1 reports CANCELED_BY_DEVICE and 2
        // reports UNBIND_SUCCESS, each followed by disconnect; any other value, 0 included, sets
        // confirmBind.
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer order = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                order.position(3);
                int state = UnsignedBytes.toInt(order.get());
                if(state == 1){
                    peripheral.getBindReceiver().onReceiveBindState(BindState.CANCELED_BY_DEVICE);
                    peripheral.disconnect();
                } else if (state == 2) {
                    peripheral.getBindReceiver().onReceiveBindState(BindState.UNBIND_SUCCESS);
                    peripheral.disconnect();
                } else {
                    peripheral.setConfirmBind(true);
                }
            };
        }
        // Reads the flag the action sets; this action never clears it, so after state 1 or 2 the
        // result is null only if confirmBind was not already true.
        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            return peripheral.isConfirmBind() ? PEDOMETER_PAIRING_CONFIRM : null;
        }
    },

    /**
     * 配速数据
     */
    SPORTS_PACE_DATA(0xE4),
    /**
     * 心率数据
     */
    SPORTS_HEART_RATE_DATA(0xE5),
    /**
     * 计步器卡路里数据
     */
    SPORTS_CALORIE_DATA(0xE6),
    /**
     * 心跳序列
     */
    HEART_BEAT_DATA(0xE8),
    /**
     * DEVICE LOG INFO
     */
    DEVICE_LOG_INFO(0xEA),
    /**
     * NEW MEASURE DATA
     */
    NEW_MEASURE_DATA(0xE9),

    /**
     * 计步器配对随机码ACK
     */
    PEDOMETER_PAIRING_RANDOM(0x7B) {
        // Reads six bytes at offset 3 as the pairing random number, logs them as text and stores
        // them in the device info; a payload shorter than nine bytes throws
        // BufferUnderflowException.
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                ByteBuffer order = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                order.position(3);
                byte[] bytes = new byte[6];
                order.get(bytes);
                Log.i(EventType.APP, peripheral.getId(), new String(bytes));
                peripheral.getDeviceInfo().setRandomNumber(DataUtils.asciiCodeBytes2String(bytes));
                // With bind code 0x05 the receiver is not asked and nextCommand goes straight to
                // PEDOMETER_PAIRING_CONFIRM; with any other code a set receiver is asked for the
                // random number and no command follows.
                if(peripheral.getBindReceiver() != null && peripheral.getDeviceInfo().getBindCode() != 0x05) {
                    peripheral.getBindReceiver().onReceiveRandomNumberRequest();
                }
            };
        }
        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            return peripheral.getDeviceInfo().getBindCode() == 0x05 ? PEDOMETER_PAIRING_CONFIRM : null;
        }
    },
    /**
     * 配对确认
     */
    PEDOMETER_PAIRING_CONFIRM(0xE3){
        // Sends the pairing confirmation, then completes binding on the app side.
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // 18 bytes: prefix 2, command value 0xE3, 0x00, the UTC and time-zone bytes, 0x02
                // and two floats 8; the fixed parts take 13, leaving 5 for UTC and time zone, as
                // in the unbound login.
                byte[] payload = ByteBuffer.allocate(18)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put(DataUtils.hexStringToBytes("AA01"))
                    .put((byte)PEDOMETER_PAIRING_CONFIRM.getCommandValue())
                    .put((byte)0x00)
                    .put(DateUtils.getUtcBytes())
                    .put(DateUtils.getTimeZone()) //TimeZone
                    .put((byte)0x02)
                    .putFloat(75.0f)
                    .putFloat(1.8f)
                    .array();

                A5TLFrame a5TLFrame = new A5TLFrame();
                a5TLFrame.setAckFrame(false);
                a5TLFrame.setPayload(payload);
                // Echoes the serial of the frame being handled.
                a5TLFrame.setPacketSerialNumber(frame.getPacketSerialNumber());
                a5TLFrame.setCommand(PEDOMETER_PAIRING_CONFIRM);
                ((A5LLayer)peripheral.getlLayer()).writeValue(a5TLFrame, null);

                // Only after the write: binding is cleared, the peripheral id is recorded with the
                // manager as a bonded MAC, and BIND_SUCCESS is reported to the bind receiver.
                peripheral.setBinding(false);
                BleDeviceManager.getDefaultManager().addBondedMac(peripheral.getId());
                peripheral.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
            };
        }
        // Pairing always continues with PUSH_CONTROL_STATUS.
        @Override
        public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
            return PUSH_CONTROL_STATUS;
        }
    },

    /**
     * 数据请求
     */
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
     * 心率周期同步
     */
    HEART_PERIOD(0xF6),
    /**
     * 推送表盘
     */
    FILE_DIAL_PUSH(0xF9){
        @Override
        public IAction<A5Peripheral> getAction() {
            return (frame, peripheral) -> {
                // Waits one second on RxJava's computation scheduler, then writes the dial file
                // header through the link layer; the subscription is not kept, so nothing here can
                // cancel it.
                Observable.timer(1, TimeUnit.SECONDS)
                    .subscribe(aLong -> {
                        ((A5LLayer)peripheral.getlLayer()).writeHeaderFile();
                    });
            };
        }
    },
    /**
     * 表盘推送确认
     */
    FILE_DIAL_CONFIRM(0xFA){
        @Override
        public IAction<A5Peripheral> getAction() {
            // Returns a no-op action instead of the default null, so a handler exists for this
            // command but does nothing.
            return (frame, peripheral) -> {

            };
        }
    };

    /**
     * The one-byte wire value; values are not unique, as PEDOMETER_PARING_STATE and
     * PEDOMETER_PAIRING_CONFIRM both use 0xE3.
     */
    int commandValue;

    A5Command(int commandValue) {
        this.commandValue = commandValue;
    }


    @Override
    public int getCommandValue() {
        return commandValue;
    }

    /**
     * Looks up a measure-data object for this command, decodes the frame payload into one or more
     * records and tags each with a fresh random UUID and the peripheral's device info.
     */
    @Override
    public List<AbstractMeasureData> decode(A5TLFrame frame, A5Peripheral peripheral) {
        try {
            AbstractMeasureData measureData = MeasureDataFactory.getInstance().create(this);
            // A command with no registered measure type decodes to an empty list.
            if (measureData == null) {
                return Collections.emptyList();
            }
            List<AbstractMeasureData> measureDataList;
            // Multi-record types decode the whole payload into a list; single types decode in
            // place and are wrapped in an immutable one-element list.
            if (measureData instanceof AbstractMutiMeasureData) {
                measureDataList = ((AbstractMutiMeasureData) measureData).decodeList(frame.getPayload());
            } else {
                measureData.decode(frame.getPayload());
                measureDataList = Collections.singletonList(measureData);
            }
            // Guards the tagging loop against a null list from decodeList; the list itself is
            // returned as it came.
            Stream.of(Optional.ofNullable(measureDataList).orElse(Collections.emptyList()))
                .forEach(data -> {
                    data.setId(UUID.randomUUID().toString());
                    data.setDeviceInfo(peripheral.getDeviceInfo());
                });
            return measureDataList;
        } catch (Exception e) {
            // Any exception during decoding is logged with the payload bytes and becomes an empty
            // list, so a malformed frame yields no data instead of propagating.
            Log.e(EventType.NOR, peripheral.getId(), e.getMessage() + " for data: " + Arrays.toString(frame.getPayload()));
            return Collections.emptyList();
        }
    }

    /**
     * Linear scan in declaration order where the first match wins, so 0xE3 resolves to
     * PEDOMETER_PARING_STATE, and an unmatched value such as 0x99 returns UNKNOWN rather than
     * null.
     */
    public static A5Command fromCommand(int command) {
        for (A5Command packetProfile : values()) {
            if (packetProfile.getCommandValue() == command) {
                return packetProfile;
            }
        }
        return UNKNOWN;
    }

    /**
     * Default: no action when the command is handled.
     */
    @Override
    public IAction<A5Peripheral> getAction() {
        return null;
    }

    /**
     * No constant overrides this, so every command reports no wait command.
     */
    @Override
    public BasicCommand getWaitCommand(A5Peripheral peripheral) {
        return null;
    }

    /**
     * Default null ends the chain; only RECOVERY, PEDOMETER_PARING_STATE, PEDOMETER_PAIRING_RANDOM
     * and PEDOMETER_PAIRING_CONFIRM override it.
     */
    @Override
    public BasicCommand<A5Peripheral, A5TLFrame> nextCommand(A5Peripheral peripheral) {
        return null;
    }
}
