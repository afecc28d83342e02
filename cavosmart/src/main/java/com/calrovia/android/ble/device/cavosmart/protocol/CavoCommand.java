/*
 * Lists the CavoSmart protocol commands as (commandId, commandValue) pairs and attaches behaviour
 * to those the app must answer. fromCommand maps an incoming message to a constant, and decode
 * turns its payload into model objects through the factory filled by CavoSmart.init. Where
 * getAction is overridden, it writes a reply through the device's CavoLayer. After login the
 * constants chain through nextCommand: LOGIN_RES, SET_PLATFORM, SYNC_TIME, then HEART_RATE_SWITCH,
 * which keeps the default null.
 */
package com.calrovia.android.ble.device.cavosmart.protocol;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.util.ByteArrayUtils;
import com.calrovia.android.ble.device.cavosmart.model.SleepAnalysisResult;
import com.calrovia.android.ble.device.cavosmart.model.SyncHistoryFinish;
import com.calrovia.android.ble.device.cavosmart.model.config.HeartRateSwitch;
import com.calrovia.android.ble.device.cavosmart.model.config.Language;
import com.calrovia.android.ble.device.cavosmart.model.config.Raise;
import com.calrovia.android.ble.device.cavosmart.model.enums.LanguageCode;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public enum CavoCommand implements MeasureCommand<CavoDevice, CavoMessage> {
    /**
     * Fallback from fromCommand when no pair matches; -1 never equals an id read as an unsigned
     * byte.
     */
    UNKNOWN(-1, -1),

    BIND(3, 1),
    BIND_RES(3, 2) {
        @Override
        public DataAction<CavoDevice> getAction() {
            // Answers the bind response with a LOGIN message that echoes the incoming packet
            // serial number and is written straight to the link layer.
            return (packet, device) -> {
                CavoMessage msg = new CavoMessage();
                msg.setAckFrame(false);
                msg.setCommand(CavoCommand.LOGIN);
                // The whole 32-byte buffer is sent because wrapBytes takes its backing array, so a
                // shorter user id leaves zero bytes at the end. The "userId" application parameter
                // must hold a String here, or the cast or getBytes throws.
                msg.wrapBytes(ByteBuffer.allocate(32).put(ByteArrayUtils.trimWithByteLen(((String) ApplicationContext.getParams("userId")).getBytes(), 32)));
                msg.setPacketSerialNumber(packet.getPacketSerialNumber());
                //需要直接写回
                final CavoLayer lLayer = device.getlLayer();
                lLayer.writeValue(msg, null);
            };
        }
    },
    LOGIN(3, 3),
    LOGIN_RES(3, 4) {
        @Override
        public DataAction<CavoDevice> getAction() {
            return (packet, device) -> {
                // Bonding is over: clear the binding flag, remember the MAC as bonded, report
                // success and mark the device connected.
                device.setBinding(false);
                BleDeviceManager.getDefaultManager().addBondedMac(device.getId());
                // A bonded watch that reconnects has no bind receiver.
                if (device.getBindReceiver() != null) {
                    device.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
                }
                device.updateConnectStatus(ConnectionState.CONNECTED);
            };
        }

        @Override
        public MeasureCommand<CavoDevice, CavoMessage> nextCommand(CavoDevice device) {
            return SET_PLATFORM;
        }
    },

    //配对成功之后需要进行的，设置信息的操作
    SET_PLATFORM(2, 0x10) {
        @Override
        public DataAction<CavoDevice> getAction() {
            return (packet, device) -> {
                CavoMessage msg = new CavoMessage();
                msg.setAckFrame(false);
                msg.setCommand(CavoCommand.SET_PLATFORM);
                // The payload is the int 2 as four big-endian bytes, 00 00 00 02.
                msg.wrapBytes(ByteBuffer.allocate(4).putInt(2));
                //需要写回
                final CavoLayer lLayer = device.getlLayer();
                lLayer.writeValue(msg, null);
            };
        }

        @Override
        public MeasureCommand<CavoDevice, CavoMessage> nextCommand(CavoDevice device) {
            return SYNC_TIME;
        }
    },

    SYNC_TIME(2, 0x01) {
        @Override
        public DataAction<CavoDevice> getAction() {
            return (packet, device) -> {
                CavoMessage msg = new CavoMessage();
                msg.setAckFrame(false);
                msg.setCommand(CavoCommand.SYNC_TIME);
                Calendar calendar = Calendar.getInstance();
                int date;
                // Packs local time into one int: year minus 2000 in the top 6 bits, month in 4
                // bits from bit 22 (+1 because Calendar months start at 0), day in 5 bits from bit
                // 17, hour in 5 bits from bit 12, then minute and second in 6 bits each.
                // Subtraction binds before &, so the whole year offset is masked. For 10:30:45 the
                // low 17 bits are 10<<12 | 30<<6 | 45 = 42925.
                date = (calendar.get(Calendar.YEAR) - 2000 & 0x3F) << 26 |
                        ((calendar.get(Calendar.MONTH) + 1) & 0xF) << 22 |
                        (calendar.get(Calendar.DAY_OF_MONTH) & 0x1F) << 17 |
                        (calendar.get(Calendar.HOUR_OF_DAY) & 0x1F) << 12 |
                        (calendar.get(Calendar.MINUTE) & 0x3F) << 6 |
                        (calendar.get(Calendar.SECOND) & 0x3F);

                msg.wrapBytes(ByteBuffer.allocate(4).putInt(date));
                //需要写回
                final CavoLayer lLayer = device.getlLayer();
                lLayer.writeValue(msg, null);
            };
        }

        @Override
        public MeasureCommand<CavoDevice, CavoMessage> nextCommand(CavoDevice device) {
            return HEART_RATE_SWITCH;
        }

    },
    HEART_RATE_SWITCH(5, 0x0E) {
        @Override
        public DataAction<CavoDevice> getAction() {
            return (packet, device) -> {
                CavoMessage msg = new CavoMessage();
                msg.setAckFrame(false);
                msg.setCommand(CavoCommand.HEART_RATE_SWITCH);
                HeartRateSwitch hrs = new HeartRateSwitch();
                // The switch is always sent as enabled.
                hrs.setEnable(true);
                msg.wrapBytes(hrs.createBuffer());
                //需要写回
                final CavoLayer lLayer = device.getlLayer();
                lLayer.writeValue(msg, null);
            };
        }
    },


    RAISE(2, 0x2A) {

        @Override
        public DataAction<CavoDevice> getAction() {
            return (packet, device) -> {
                CavoMessage cavoMessage = new CavoMessage();
                cavoMessage.setAckFrame(false);
                cavoMessage.setCommand(RAISE);
                // Raise is always enabled, and the answer to RAISE leads on to LANGUAGE through
                // nextCommand.
                Raise raise = new Raise();
                raise.setEnable(true);
                cavoMessage.wrapBytes(raise.createBuffer());
                final CavoLayer lLayer = device.getlLayer();
                lLayer.writeValue(cavoMessage, null);
            };
        }

        @Override
        public MeasureCommand<CavoDevice, CavoMessage> nextCommand(CavoDevice device) {
            return LANGUAGE;
        }
    },

    LANGUAGE(2, 0x4E) {

        @Override
        public DataAction<CavoDevice> getAction() {
            return (packet, device) -> {
                CavoMessage cavoMessage = new CavoMessage();
                cavoMessage.setAckFrame(false);
                cavoMessage.setCommand(LANGUAGE);
                Language language = new Language();
                // The language code is fixed to CHINESE_CN; nothing here reads the phone's locale.
                language.setLanguageCode(LanguageCode.CHINESE_CN);
                cavoMessage.wrapBytes(language.createBuffer());
                final CavoLayer lLayer = device.getlLayer();
                lLayer.writeValue(cavoMessage, null);
            };
        }

    },

    /*** 属性设置 start ***/
    CLOCK(2, 2),
    STEP_TARGET(2, 5),
    CALORIE_TARGET(2, 7),
    LONG_SIT(2, 0x21),
    /*** 属性设置 end ***/

    /*** 配置开关 start ***/
    BLOOD_PRESSURE_DISPLAY_SWITCH(5, 0x25),
    TEMPERATURE_DISPLAY_SWITCH(5, 0x22),
    /*** 配置开关 end ***/

    /*** 数据同步 start ***/
    BATCH_HEART_RATE(5, 0x1B),
    //锻炼上报
    SPORT_REPORT(5, 0x16),
    //睡眠
    SLEEP(5, 0x03) {
        @Override
        public DataAction<CavoDevice> getAction() {
            // Sleep packets decode like any registered command but go to the device's merge step
            // under SleepAnalysisResult, and SYNC_HISTORY_FINISH later calls notifyMergeFinish.
            return (packet, device) -> device.mergeData(
                    SleepAnalysisResult.class, decode((CavoMessage) packet, device));
        }
    },
    //每日测量数据
    SYNC_DAILY_MEASURE_DATA(5, 0x0B),
    DAILY_MEASURE_DATA(5, 0x0C),

    SYNC_HISTORY(5, 0x01),
    SYNC_HISTORY_START(5, 0x07),

    SYNC_HISTORY_FINISH(5, 0x08) {
        @Override
        public DataAction<CavoDevice> getAction() {
            return (packet, device) -> {
                //需要写回，而且是直接写回的
                CavoMessage cavoMessage = new CavoMessage();
                cavoMessage.setAckFrame(false);
                cavoMessage.setCommand(CavoCommand.SYNC_HISTORY_FINISH_ACK);
                // With null the message has no parameters: a 5-byte command header plus the 8-byte
                // packet header, 13 bytes in all.
                cavoMessage.wrapBytes(null);
                final CavoLayer lLayer = device.getlLayer();
                // The acknowledgement is written before listeners are notified, so the watch still
                // gets it if a listener throws.
                lLayer.writeValue(cavoMessage, null);
                device.notifyMeasureData(new SyncHistoryFinish());
                device.notifyMergeFinish();
            };
        }
    },

    SYNC_HISTORY_FINISH_ACK(5, 0x1C),
    /*** 数据同步 end ***/
    TEMPERATURE_HEART_RATE(5, 0x29),
    /*** 其他 start ***/
    USER_INFO(2, 0x10),
    DIAL_PLATE(2, 0x38);

    /**
     * Matched against byte 2 of an incoming message and written as the third header byte by
     * CavoMessage.wrapBytes.
     */
    int commandValue;
    /**
     * Matched against byte 0 of an incoming message and written first by CavoMessage.wrapBytes.
     */
    int commandId;

    @Override
    public int getCommandValue() {
        return commandValue;
    }

    @Override
    public int getCommandId() {
        return commandId;
    }

    /**
     * Takes the id first and the value second, in the same order as the constants above.
     */
    CavoCommand(int commandId, int commandValue) {
        this.commandId = commandId;
        this.commandValue = commandValue;
    }

    public DataAction<CavoDevice> getAction() {
        return null;
    }

    @Override
    public MeasureCommand getWaitCommand(CavoDevice device) {
        return null;
    }

    @Override
    public MeasureCommand<CavoDevice, CavoMessage> nextCommand(CavoDevice device) {
        return null;
    }

    @Override
    public List<AbstractMeasureData> decode(CavoMessage message, CavoDevice device) {
        try {
            // The factory supplies a fresh model for this command, as registered in
            // CavoSmart.init; when it gives none, the command yields an empty list.
            final AbstractMeasureData data = MeasureDataFactory.getInstance().create(this);
            if (null == data) {
                return Collections.emptyList();
            }
            List dataList;
            // Multi-record models decode the whole payload into a list; others decode one record,
            // which is wrapped in a single-element list.
            if (data instanceof AbstractMutiMeasureData) {
                dataList = ((AbstractMutiMeasureData) data).decodeList(message.getPayload());
            } else {
                data.decode(message.getPayload());
                dataList = Collections.singletonList(data);
            }

            // Each record without an id gets a random UUID string, and every record is stamped
            // with the device's info.
            Stream.of((Iterable<AbstractMeasureData>) Optional.ofNullable(dataList).orElse(Collections.emptyList())).forEach((e) -> {
                if (null == e.getId()) {
                    e.setId(UUID.randomUUID().toString());
                }
                e.setDeviceInfo(device.getDeviceInfo());
            });
            return dataList;
        } catch (Exception ex) {
            // Any decoding error is logged with the payload bytes and turned into an empty list,
            // so a malformed packet throws nothing to the caller.
            Log.e(EventType.NOR, device.getId(), ex.getMessage() + " for data: " + Arrays.toString(message.getPayload()));
            return Collections.emptyList();
        }
    }


    /**
     * Scans the constants in declaration order; the first pair that matches wins, and UNKNOWN
     * comes back when none does.
     */
    public static CavoCommand fromCommand(int commandId, int commandValue) {
        for (CavoCommand sc : CavoCommand.values()) {
            if (sc.getCommandId() == commandId && sc.getCommandValue() == commandValue) {
                return sc;
            }
        }
        return UNKNOWN;
    }
}
