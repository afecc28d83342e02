/*
 * Defines the band's one-byte command codes, some of which carry protocol behaviour for a
 * connected BandDevice. Every constant implements MeasureCommand: decode turns a received
 * CommandFrame payload into measurement objects through MeasureDataFactory, getAction supplies a
 * handler that usually answers through device.getlLayer().writeValue, and nextCommand names the
 * command to run afterwards. Through nextCommand, PEDOMETER_PAIRING_RANDOM (bind code 0x05) and
 * PEDOMETER_PARING_STATE (bind confirmed) both lead to PEDOMETER_PAIRING_CONFIRM, which leads on
 * to PUSH_CONTROL_STATUS. The handlers share state through flags on BandDevice (binding, recovery,
 * confirmBind) and through its device info.
 */
package com.calrovia.android.ble.device.band.command;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;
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
 * Constants declared without a body keep the defaults below: no action, no next command and no
 * wait command, so for them only decode does any work.
 */
public enum BandCommand implements MeasureCommand<BandDevice, CommandFrame> {
    EXCEPTION (0xff),
    UNKNOWN (0xfe),
    REALTIME_HR(0x00),
    HEART_RATE_ALL(0x10),
    PITCH_DATA(0x13),
    /**
     * 运动记录文件
     */
    SPORT_REPORT_NEW(0x14),
    NEW_DAILY_MEASURE_DATA(0x1B),
    PRESSURE_DATA(0x1D),
    /**
     * 登录
     */
    LOGIN(0x62) {

        @Override
        public DataAction<BandDevice> getAction() {
            return (result, device) -> {

                byte[] data ;
                // The value 3 is kept whenever the payload is too short to carry the bind result,
                // so such a frame takes the binding branch only if the device is already binding.
                int bindResult = 3;
                //首次绑定设备返回了绑定信息
                if(result.getPayload().length>= 19 ) {
                    // Byte index 18 is the 19th byte, which is why the length check above asks for
                    // at least 19 bytes.
                    bindResult = UnsignedBytes.toInt(result.getPayload()[18]);
                }
                // Either the device's own binding flag or a bind result of 4 from the band selects
                // the binding reply.
                if(device.isBinding() || bindResult == 4){
                    // In recovery, the payload is 12 bytes: the two bytes from "AA01" followed by
                    // the 10 ASCII bytes of "check mode".
                    if(device.getRecovery())
                        data = ByteBuffer.allocate(2 +  "check mode".getBytes().length)
                                .put(DataUtils.hexStringToBytes("AA01"))
                                .put("check mode".getBytes())
                                .array();

                    else
                        data = ByteBuffer.allocate(3)
                                .order(ByteOrder.BIG_ENDIAN)
                                .put(DataUtils.hexStringToBytes("AA01"))
                                .put(device.getDeviceInfo().getBindCode())
                                .array();
                }else {
                    // Nine bytes are filled exactly as 2 + 1 + UTC + time zone + 1, which fits the
                    // 4-byte UTC and 1-byte time zone that the other fixed-size replies in this
                    // enum also need.
                    data = ByteBuffer.allocate(9)
                            .order(ByteOrder.BIG_ENDIAN)
                            .put(DataUtils.hexStringToBytes("AA01"))
                            .put((byte) 0x01)
                            .put(DateUtils.getUtcBytes())
                            .put(DateUtils.getTimeZone())
                            .put((byte) 0x02)
                            .array();
                }
                CommandFrame commandFrame = new CommandFrame();
                // The serial number is fixed here instead of being echoed, because this reply is
                // built without reference to an incoming frame's serial.
                commandFrame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x01});
                commandFrame.setPayload(data);
                // The command must be chosen before the recovery flag is cleared below; in the
                // other order, every reply would go out as LOGIN.
                if(device.getRecovery())
                    commandFrame.setCommand(BandCommand.RECOVERY);
                else {
                    commandFrame.setCommand(BandCommand.LOGIN);
                }
                commandFrame.setAckFrame(false);
                // Clearing the flag makes the next login take the normal or binding path unless
                // recovery is requested again.
                device.setRecovery(false);
                device.getlLayer()
                        .writeValue(commandFrame, null)
                ;
            };
        }
    },
    TLV_SETTINGS(0xFB),
    RECOVERY(0xFD) {
        @Override
        public MeasureCommand<BandDevice, CommandFrame> nextCommand(BandDevice device) {
            // Recovery ends by clearing the flag and dropping the link through tempDisconnect; the
            // inherited nextCommand then returns null, so no further command follows.
            device.setRecovery(false);
            device.tempDisconnect();
            return super.nextCommand(device);
        }


    },
    /**
     * 设备返回的应答
     */
    PACKET_RESPONSE_COMMAND(0x01),
    /**
     * 来电推动
     */
    PUSH_CALL_MESSAGE(0x02),
    /**
     * 通知推动
     */
    PUSH_ANCS_MESSAGE(0x03),

    PUSH_USER_INFO_TO_PEDOMETER(0x68),

    PUSH_ALARM_CLOCK_TO_PEDOMETER(0x69),

    PUSH_CALLS_TO_REMIND_TO_PEDOMETER(0x6A),

    PUSH_HEART_RATE_DETECTION_PEDOMETER(0x6D),
    PUSH_SEDENTARY_TO_PEDOMETER(0x6E),
    PUSH_ANTI_LOST(0x6F),
    PUSH_HEART_DETECTION(0x76),
    PUSH_ATNIGHT(0x77),
    PUSH_DISTURB(0xB3),

    PUSH_MESSAGE_REMINDER_APP_ID_ENABLE(0xB6),
    NEW_EVENT_REMINDER(0xB8),

    PUSH_WEARING_WAY(0x7A),

    PUSH_SCREEN_MODE(0x7D),

    PUSH_PAGE_CUSTOM(0x7E),

    SLEEP_ANALYSIS_RESULT(0x82),

    BLOOD_OXYGEN(0x83),

    MEDITATION(0x84),

    RESTING_HEART_RATE(0x85),

    STEP_HISTORY(0x86),

    STEP_TODAY(0x88),

    HEARTRATE_TODAY(0x89),

    DATA_RECEIVE_END(0x8b) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (commandFrame, device) -> {

                ByteBuffer buffer = ByteBuffer.wrap(commandFrame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                // The first three payload bytes are skipped, and the fourth holds the finished
                // data type.
                buffer.position(3);
                // valueOf can yield null for an unknown code, which the log line reports as an
                // unrecognised type instead of failing.
                SynchronizeData.Type type = SynchronizeData.Type.valueOf(UnsignedBytes.toInt(buffer.get()));
                Log.i(EventType.NOR, device.getId(), "synchronize data finish: " + (type != null ? type.name() : "unregonized data type"));


                CommandFrame synchronizeResponse = new CommandFrame();
                synchronizeResponse.setPacketSerialNumber(commandFrame.getPacketSerialNumber());
                synchronizeResponse.setAckFrame(false);
                // The 4-byte reply is "AA01", the received frame's own command value and a final
                // 1, sent back under the received packet serial number.
                synchronizeResponse.setPayload(
                        ByteBuffer.allocate(4)
                                .put(DataUtils.hexStringToBytes("AA01"))
                                .put((byte)commandFrame.getBasicCommand().getCommandValue())
                                .put((byte)1).array()
                );
                // The cast throws ClassCastException if the frame's basic command is not a
                // BandCommand.
                synchronizeResponse.setCommand((BandCommand) commandFrame.getBasicCommand());

                device.getlLayer().writeValue(synchronizeResponse, null);
            };
        }
    },

    SLEEP_BLOOD_OXYGEN(0x8E),

    PUSH_CLOCK_DIA_STYLE(0xA1),

    PUSH_AUTO_RECOGNITION(0xA2),

    PUSH_EVENT_REMINDER(0xa3),

    PUSH_ENCOURAGE_MULTI(0xa5),

    PUSH_WEATHER(0xA6),

    PUSH_UNIT(0x78),

    PUSH_TIME_FORMAT(0x79),
    PUSH_HEART_RATE_ALERT(0xA8),

    PUSH_GPS_STATE(0xA7),
    PUSH_CONTROL_STATUS(0xa9) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (commandFrame, device) -> {
                // Eight bytes: "AA01" (2), this command's value (1), an int 0 (4) and a byte 0
                // (1).
                byte[] data = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte) BandCommand.PUSH_CONTROL_STATUS.getCommandValue())
                        .putInt(0)
                        .put((byte)0)
                        .array();
                CommandFrame frame = new CommandFrame();
                frame.setAckFrame(false);
                frame.setCommand(BandCommand.PUSH_CONTROL_STATUS);
                frame.setPayload(data);
                // Like LOGIN, this reply uses a fixed serial because it does not depend on the
                // incoming frame.
                frame.setPacketSerialNumber(new byte[]{(byte)0x80, 0x03});
                device.getlLayer().writeValue(frame, null);


            };
        }
    },
    PUSH_SPORTS_INFO(0xAB),
    PUSH_SWIMMING_INFO(0xAC),
    PUSH_LANGUAGE(0xAA),
    PUSH_FUNCTION_SWITCH(0xAD),
    PUSH_MOMBO_PLUS_ENCOURAGE_INFO(0x70),

    PUSH_MOMBO_PLUS_HEART_RATE_RANGE(0x71),

    PUSH_MOMBO_PLUS_HEART_RATE_RANGE_FOR_AGE(0x74),

    QUERY_DEVICE_CONFIG_INFO(0x66){
    },
    PEDOMETER_DEVICE_INFO(0x50) {

        @Override
        public DataAction<BandDevice> getAction() {
            return (commandFrame, device) -> {


                // The 30-byte buffer holds 26 bytes of fixed fields plus the UTC bytes, so it is
                // filled exactly only when getUtcBytes yields 4 bytes; more would throw
                // BufferOverflowException.
                byte[] data = ByteBuffer.allocate(30).order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte)BandCommand.PEDOMETER_DEVICE_INFO.getCommandValue())
                        .put(DateUtils.getUtcBytes())
                        .putFloat(75)
                        .putFloat(1.8f)
                        .put((byte)1)
                        .putInt(7000)
                        .putInt(0)
                        .put((byte)0)
                        .put((byte)0x01)
                        .put((byte)8)
                        .put((byte)0)
                        .put((byte)22)
                        .put((byte)0)
                        .array();
                // The connection state is set to CONNECTED before the reply is written, so
                // listeners see it even if the write fails.
                device.updateConnectStatus(ConnectionState.CONNECTED);
                CommandFrame frame = new CommandFrame();
                frame.setAckFrame(false);
                frame.setCommand(BandCommand.PEDOMETER_DEVICE_INFO);
                frame.setPayload(data);
                frame.setPacketSerialNumber(commandFrame.getPacketSerialNumber());
                device.getlLayer().writeValue(frame, null);
            };
        }
    },
    DAILY_MEASUREMENT_DATA(0x51),
    SLEEP_DATA(0x52),
    HEART_RATE_DATA(0x53),
    PER_HOUR_MEASUREMENT_DATA(0x57),
    SWIMMING_LAPS(0x64),
    UPLOAD_DEVICE_CONFIG_INFO(0x67),
    RUNNING_STATUS_DATA(0x72),
    RUNNING_HEART_RATE_DATA(0x73),
    HEART_RATE_STATISTICS(0x75),

    RUNNING_CALORIE_DATA(0x7f),

    SPORT_CONTROL(0xAF),

    PEDOMETER_CONTROL(0xC0),
    PEDOMETER_REPORT_APPLY_SPORT_STATUS(0xeb),
    SPORTS_MODE_NOTIFY(0xe1),
    SPORTS_STATUS_DATA(0xE2),

    PEDOMETER_PARING_STATE(0xe3) {

        @Override
        public DataAction<BandDevice> getAction() {
           return (result, device) -> {
               ByteBuffer buffer = ByteBuffer.wrap(result.getPayload()).order(ByteOrder.BIG_ENDIAN);
               buffer.position(3);
               // The state byte comes after the three skipped leading payload bytes.
               int state = UnsignedBytes.toInt(buffer.get());
               if(state == 0x01){ // 绑定中断
                 device.getBindReceiver().onReceiveBindState(BindState.CANCELED_BY_DEVICE);
                 device.disconnect();
               }else if(state == 2){// 解绑成功
                   device.getBindReceiver().onReceiveBindState(BindState.UNBIND_SUCCESS);
                   device.disconnect();
               }else{
                   // Any state other than 1 or 2 marks the bind as confirmed, which nextCommand
                   // below turns into PEDOMETER_PAIRING_CONFIRM.
                   device.setConfirmBind(true);
               }
           };
        }


        @Override
        public MeasureCommand<BandDevice, CommandFrame> nextCommand(BandDevice device) {
            // Returning null stops the chain when the device cancelled or unbound, because
            // confirmBind stays false in those branches.
            return device.isConfirmBind() ? PEDOMETER_PAIRING_CONFIRM : null;
        }

    },
    SPORTS_PACE_DATA(0xE4),
    SPORTS_HEART_RATE_DATA(0xE5),
    SPORTS_CALORIE_DATA(0xE6),
    HEART_BEAT_DATA(0xe8),
    DEVICE_LOG_INFO(0xea),
    NEW_MEASURE_DATA(0xe9),

    PEDOMETER_PAIRING_RANDOM(0x7b) {
        @Override
        public DataAction<BandDevice> getAction() {
            return (commandFrame, device) -> {
                ByteBuffer buffer = ByteBuffer.wrap(commandFrame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                buffer.position(3);
                // Reading six bytes after offset 3 needs a payload of at least 9 bytes, otherwise
                // get throws BufferUnderflowException.
                byte[] payload = new byte[6];
                buffer.get(payload);
                Log.i(EventType.APP, device.getId(), new String(payload));
                device.getDeviceInfo().setRandomNumber(DataUtils.asciiCodeBytes2String(payload));
                // With bind code 0x05 the receiver is not asked for the random number; nextCommand
                // moves straight on to confirmation instead.
                if (device.getBindReceiver() != null && device.getDeviceInfo().getBindCode() != 0x05) {
                    device.getBindReceiver().onReceiveRandomNumberRequest();
                }
            };
        }



        @Override
        public MeasureCommand<BandDevice, CommandFrame> nextCommand(BandDevice device) {
            return device.getDeviceInfo().getBindCode() == 0x05 ? PEDOMETER_PAIRING_CONFIRM : null;
        }

    },
    PEDOMETER_PAIRING_CONFIRM(0xe3) {


        @Override
        public DataAction<BandDevice> getAction() {
            return (commandFrame, device) -> {
                // Eighteen bytes: 2 + 1 + 1 + 4 (UTC) + 1 (time zone) + 1 + 4 + 4 for the two
                // floats.
                byte[] data = ByteBuffer.allocate(18).order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes("AA01"))
                        .put((byte)BandCommand.PEDOMETER_PAIRING_CONFIRM.getCommandValue())
                        .put((byte)0)
                        .put(DateUtils.getUtcBytes())
                        .put(DateUtils.getTimeZone())
                        .put((byte)2)
                        .putFloat(75)
                        .putFloat(1.8f)
                        .array();
                CommandFrame frame = new CommandFrame();
                frame.setAckFrame(false);
                frame.setPayload(data);
                frame.setPacketSerialNumber(commandFrame.getPacketSerialNumber());
                frame.setCommand(BandCommand.PEDOMETER_PAIRING_CONFIRM);
                device.getlLayer().writeValue(frame, null);
                // Binding is cleared and the MAC registered before BIND_SUCCESS is reported, so a
                // listener that reacts to success already sees the device as bonded.
                device.setBinding(false);
                BleDeviceManager.getDefaultManager().addBondedMac(device.getId());
                device.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
            };
        }

        @Override
        public MeasureCommand<BandDevice, CommandFrame> nextCommand(BandDevice device) {
            // After confirmation the chain always continues with PUSH_CONTROL_STATUS.
            return PUSH_CONTROL_STATUS;
        }
    },

    REQUEST_DATA(0xf0),

    MUSIC_CONTROL(0xf2),

    DRINK_WATER_REMINDER(0xf4),

    HEART_PERIOD(0xf6),

    FILE_DIAL_PUSH(0xf9) {

        @Override
        public DataAction<BandDevice> getAction() {
            return (commandFrame, device) -> {
                // The header file is written one second after the frame arrives; the returned
                // subscription is not kept, so nothing cancels the timer.
                Observable.timer(1, TimeUnit.SECONDS).subscribe(t -> {
                    device.getlLayer().writeHeaderFile();
                });
            };
        }
    },

    FILE_DIAL_CONFIRM(0xfa) {
        @Override
        public DataAction<BandDevice> getAction() {
            // A handler that does nothing, so this command has a non-null action unlike the
            // default.
            return (commandFrame, device) -> {

            };
        }
    }
    ;

    /**
     * The opcode as an int; replies narrow it with a byte cast, so 0xFB is sent as the byte whose
     * signed value is -5.
     */
    int commandValue;


    BandCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    @Override
    public int getCommandValue() {
        return this.commandValue;
    }

    public int getCommandId() {
        // Every constant reports 0 here; only commandValue tells commands apart.
        return 0;
    }

    @Override
    public MeasureCommand getWaitCommand(BandDevice device) {
        return null;
    }

    @Override
    public List<AbstractMeasureData> decode(CommandFrame payload, BandDevice device) {
        try{
            AbstractMeasureData measureDataItem = MeasureDataFactory.getInstance().create(this);

            if(measureDataItem == null){
                return Collections.emptyList();
            }else{
                List<AbstractMeasureData> decodeDatas;
                if(measureDataItem instanceof AbstractMutiMeasureData){
                    // Multi-record types decode a whole list from the payload, while single types
                    // decode in place and are wrapped in a one-element list.
                    decodeDatas = ((AbstractMutiMeasureData)measureDataItem).decodeList(payload.getPayload());
                }else{
                    measureDataItem.decode(payload.getPayload());
                    decodeDatas = Collections.singletonList(measureDataItem);
                }
                // Each decoded item gets a fresh random UUID and the device's info; a null list is
                // treated as empty during this step.
                Stream.of(Optional.ofNullable(decodeDatas).orElse(Collections.emptyList())).forEach(data -> {
                    data.setId(UUID.randomUUID().toString());
                    data.setDeviceInfo(device.getDeviceInfo());
                });

                return decodeDatas;
            }
        }catch (Exception e){
            // Any exception during decoding is logged with the raw payload bytes and turns into an
            // empty result instead of propagating.
            Log.e(EventType.NOR, device.getId(), e.getMessage() + " for data: " + Arrays.toString(payload.getPayload()));
            return Collections.emptyList();
        }

    }

    @Override
    public DataAction<BandDevice> getAction() {
        // Default for constants without a handler; LOGIN, DATA_RECEIVE_END and the pairing
        // commands override it.
        return null;
    }

    /**
     * A linear scan that returns the first match in declaration order, so 0xe3 maps to
     * PEDOMETER_PARING_STATE, not PEDOMETER_PAIRING_CONFIRM; an unmatched value returns UNKNOWN,
     * never null.
     */
    public static BandCommand fromCommand(int commandValue){
        for(BandCommand command: values()){
            if(command.getCommandValue() == commandValue){
                return command;
            }
        }
        return UNKNOWN;
    }


    @Override
    public MeasureCommand<BandDevice, CommandFrame> nextCommand(BandDevice device) {
        return null;
    }
}
