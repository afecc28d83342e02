/*
 * Drives a scale and blood-pressure-meter handshake over frames. Each constant pairs a 16-bit
 * command value with an action, which handles an incoming frame or writes a reply, and with
 * nextCommand, which picks the step that follows. An incoming 0x0007 frame supplies a validation
 * code, and 0x0008 echoes it back. Init data is then exchanged through 0x0009 and 0x000a, and
 * after that either a bind notice or a measure request is sent. All state is shared through the
 * A6Device passed to each call: the binding flag, validation code, BP user number and the
 * AuthInitData that one step stores and a later step serializes. decode turns measurement frames
 * into data objects, and fromCommand maps a received value back to its constant.
 */
package com.calrovia.android.ble.device.fatscale.internal;

import android.annotation.SuppressLint;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.LogTag;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.BleCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.action.CommandAction;
import com.calrovia.android.ble.core.utils.HexUtils;
import com.calrovia.android.ble.core.utils.HttpUtils;
import com.calrovia.android.ble.core.utils.NumberUtils;
import com.calrovia.android.ble.core.utils.TimeUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Constants without a body inherit the defaults further down: no action, no next command and no
 * wait command, so they only name a value for fromCommand and decode.
 */
public enum FatScaleCommand implements BleCommand<A6Device, CommandFrame> {
    /**
     * 应答指令
     */
    ACK_COMMAND(0x0000),
    /**
     * 绑定体脂秤：注册设备ID
     */
    DEVICE_REGISTE_DEVICE_ID(0x0001) {

        @Override
        public CommandAction getAction() {
            // The registration request runs on the io scheduler and its result is handled on the
            // main thread. Only onNext is ever called, with the server's deviceId or with the
            // colon-free MAC when the status is not 200. Any exception thrown while building or
            // reading the request reaches the error handler below, which writes the MAC instead.
            return (frame, main) -> Observable.create(emitter -> {
                String url = "https://device-api.example/device-rest/api/device/apply/v1.0/applyDeviceIdForBTSDK";
                HttpsURLConnection connection = HttpUtils.createPostConnection(url);
                JSONObject json = new JSONObject();
                json.put("model", main.getDeviceInfo().getDeviceName());
                // The MAC goes out without colons, so AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
                json.put("mac", main.getId().replace(":", ""));
                json.put("hardwareVersion", main.getDeviceInfo().getHardwareVersion());
                json.put("softwareVersion", main.getDeviceInfo().getSoftwareVersion());
                HttpUtils.setRequestBody(connection, json);

                int responseCode = connection.getResponseCode();
                // A non-200 status is not treated as an error: the colon-free MAC is emitted as if
                // it were the id, so the scale still gets a reply.
                if (responseCode != 200) {
                    Logger.e(LogTag.NET, main.getId(), "Could not retrieve response code from HttpUrlConnection." + responseCode);
                    String mac = main.getId().replace(":", "");
                    emitter.onNext(mac);
                    return;
                }
                String resultString = HttpUtils.getResponseBody(connection);
                Logger.i(LogTag.NET, main.getId(), "register result:" + resultString);
                JSONObject resultJo = new JSONObject(resultString);
                JSONObject dataJo = resultJo.optJSONObject("data");
                String deviceId = dataJo != null ? dataJo.optString("deviceId") : null;
                emitter.onNext(deviceId);    //返回deviceId

            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(deviceId -> {

                // The 9-byte payload is 2 bytes for command 0x0001, 6 bytes of id and a trailing
                // 0x01, so the id has to decode to exactly six bytes.
                byte[] macBytes = HexUtils.hexStringToBytes(((String) deviceId).replaceAll(":", ""));
                byte[] payLoad = ByteBuffer.allocate(9).put(new byte[]{0, 1}).put(macBytes).put((byte) 0x01).array();
                // The id is stored on the device info, so later code sees the value that was
                // actually written to the scale.
                main.getDeviceInfo().setDeviceId((String) deviceId);

                //给秤写入deviceId
                CommandFrame sendFrame = new CommandFrame();
                sendFrame.setPayload(payLoad);
                sendFrame.setCommand(FatScaleCommand.DEVICE_REGISTE_DEVICE_ID);
                sendFrame.setAckFrame(false);
                main.getlLayer().writeValue(sendFrame, null);

            }, throwable -> { //失败后，使用mac地址
                // The fallback takes the MAC from the device info, not from getId, and stores it
                // colon-free as the device id.
                byte[] macBytes = HexUtils.hexStringToBytes(main.getDeviceInfo().getMac().replaceAll(":", ""));
                byte[] payLoad = ByteBuffer.allocate(9).put(new byte[]{0, 1}).put(macBytes).put((byte) 0x01).array();
                main.getDeviceInfo().setDeviceId(main.getDeviceInfo().getMac().replaceAll(":", ""));

                CommandFrame sendFrame = new CommandFrame();
                sendFrame.setPayload(payLoad);
                sendFrame.setCommand(FatScaleCommand.DEVICE_REGISTE_DEVICE_ID);
                sendFrame.setAckFrame(false);
                main.getlLayer().writeValue(sendFrame, null);
            });
        }
    },
    /**
     * 绑定体脂秤：注册设备ID的结果
     */
    DEVICE_REGISTE_RESULT(0x0002) {
        @Override
        public CommandAction getAction() {
            // Any reply counts as registered: status 1 is set and the payload is only logged,
            // never checked.
            return (frame, main) -> {
                main.getDeviceInfo().setRegisterStatus(1);
                Logger.i(LogTag.BLE, main.getId(), "register result : " + HexUtils.byte2hex(frame.getPayload()));
            };
        }
    },
    /**
     * A6 绑定体脂秤：发送绑定通知
     */
    DEVICE_A6_BIND_NOTICE(0x0003) {
        @Override
        @SuppressLint("CheckResult")
        public CommandAction getAction() {
            return (frame, main) -> {
                // The bind notice is written 200 ms after the trigger. The returned Disposable is
                // dropped, so the timer cannot be cancelled.
                Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                    // The 4-byte payload holds command 0x0003 followed by two 0x01 bytes.
                    byte payload[] = ByteBuffer.allocate(4)
                            .put((byte) 0x00)    // 指令值高字节
                            .put((byte) 0x03)    // 指令值低字节
                            .put((byte) 0x01)
                            .put((byte) 0x01)
                            .array();
                    CommandFrame sendFrame = new CommandFrame();
                    sendFrame.setCommand(FatScaleCommand.DEVICE_A6_BIND_NOTICE);
                    sendFrame.setPayload(payload);
                    sendFrame.setAckFrame(false);

                    main.getlLayer().writeValue(sendFrame, null);
                });
            };
        }
    },
    /**
     * A6 绑定体脂秤：绑定结果
     */
    DEVICE_A6_BIND_RESULT(0x0004) {
        @Override
        @SuppressLint("CheckResult")
        public CommandAction getAction() {
            return (frame, main) -> {
                // A bind that this phone started clears the binding flag and marks bind-sync true;
                // any other bind result marks bind-sync false. Both paths record the id as bonded
                // and report BIND_SUCCESS.
                if (main.isBinding()) {
                    main.setBinding(false);
                    main.setBindedSync(true);
                } else {
                    main.setBindedSync(false);
                }
                BleDeviceManager.getDefaultManager().addBondedMac(main.getId());
                main.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
            };
        }

        // The init data is built here even when null is returned. For other models it stays stored
        // but nothing serializes it at this step.
        @Override
        public BleCommand nextCommand(A6Device rootObj) {
            //设置authInitForA6
            AuthInitData initData = new AuthInitData();
            // The init data is stored before DEVICE_A6_RESPONSE_INIT is returned, because that
            // command's action serializes it. Only the timestamp and timezone are set; mtu
            // stays 0, so it is left out of the reply.
            rootObj.setAuthInitForA6(initData);
            // Seconds since the Unix epoch, truncated to int.
            initData.setTimestamp((int) (System.currentTimeMillis() / 1000));
            String timeZoneCode = TimeUtils.getTimezoneCode(TimeUtils.getCurrentTimezoneOffset());
            // The timezone code is a hex string and is parsed base 16 into the byte value that
            // toBytes writes.
            initData.setTimezone(Integer.parseInt(timeZoneCode, 16));

            //GBF-2011-B 型号需回复初始化数据
            if (rootObj.getDeviceInfo().getDeviceName().toUpperCase().indexOf("GBF-2011-B") >= 0) {
                return FatScaleCommand.DEVICE_A6_RESPONSE_INIT;
            }
            return null;
        }
    },
    /**
     * A6 获取秤连接信息
     */
    DEVICE_A6_RECEIVER_AUTH(0x0007) {
        @Override
        public CommandAction<A6Device> getAction() {
            return (frame, main) -> {
                // The payload starts with a 6-byte validation code, followed by one byte holding
                // the BP user number.
                ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                byte[] validation = new byte[6];
                buffer.get(validation);
                // The device id is the validation code XORed with the MAC; see
                // buildDeviceId.
                String deviceId = buildDeviceId(validation, main.getId());
                // This number is sent back later as byte 2 of the GET_BP_MEASURE_DATA payload.
                main.setBpSyncUserNo(NumberUtils.toInt(buffer.get()));
                main.getDeviceInfo().setDeviceId(deviceId);
                // This code must be stored before DEVICE_A6_AUTH runs, because that action writes
                // it back to the scale.
                main.setValidationCode(validation);
            };
        }

        @Override
        public BleCommand nextCommand(A6Device rootObj) {
            return DEVICE_A6_AUTH;
        }
    },
    /**
     * A6 秤连接信息确认
     */
    DEVICE_A6_AUTH(0x0008) {
        @Override
        public CommandAction<A6Device> getAction() {
            return (frame, main) -> {
                // The 11-byte layout is command 0x0008, then 0x01, then the six validation bytes,
                // then 1 if binding or 0 if not, then 0x02. The stored validation code must be six
                // bytes long to fill it.
                byte[] payload = ByteBuffer.allocate(11).order(ByteOrder.BIG_ENDIAN)
                        .put((byte) 0)
                        .put((byte) 8)
                        .put((byte) 1)
                        .put(main.getValidationCode())
                        .put((byte) (main.isBinding() ? 1 : 0))
                        .put((byte) 2)
                        .array();

                CommandFrame sendFrame = new CommandFrame();
                sendFrame.setCommand(FatScaleCommand.DEVICE_A6_AUTH);
                sendFrame.setPayload(payload);
                sendFrame.setAckFrame(false);
                FrameChannel channel = main.getlLayer();
                channel.writeValue(sendFrame, null);
            };
        }

        @Override
        public BleCommand nextCommand(A6Device rootObj) {
            // While binding, the bind notice follows. Otherwise no step is chained from here.
            return rootObj.isBinding() ? FatScaleCommand.DEVICE_A6_BIND_NOTICE : null;
        }
    },
    /**
     * A6 接收到了同步的数据包
     */
    DEVICE_A6_RECEIVER_INIT(0x0009) {

        @Override
        public CommandAction<A6Device> getAction() {
            return (frame, main) -> {
                try {
                    // parse reads only the flag byte and the mtu, slave latency and supervisory
                    // time-out values. The timestamp, timezone and date are filled from the phone
                    // clock below. On any exception the error is logged and the previously stored
                    // init data stays in place.
                    AuthInitData initData = AuthInitData.parse(frame.getPayload());

                    // isMtu is tested before the time fields are added, but it reads only the mtu
                    // parsed from the scale.
                    if (initData.isMtu()) {
                        // Any nonzero mtu from the scale is replaced by 20. A zero mtu
                        // stays absent.
                        initData.mtu = 20;
                    }
                    if (initData.hasTimestamp) {
                        initData.setTimestamp((int) (System.currentTimeMillis() / 1000));
                    }
                    if (initData.hasTimezone) {
                        String timeZoneCode = TimeUtils.getTimezoneCode(TimeUtils.getCurrentTimezoneOffset());
                        initData.setTimezone(Integer.parseInt(timeZoneCode, 16));
                    }
                    if (initData.hasDate) {
                        initData.setDate(TimeUtils.getCurrentYear(),
                                TimeUtils.getCurrentMonth(),
                                TimeUtils.getCurrentDay(),
                                TimeUtils.getCurrentHour(),
                                TimeUtils.getCurrentMin(),
                                TimeUtils.getCurrentSecond());
                    }

                    // The stored init data is replaced only when parsing and every fill step
                    // succeed.
                    main.setAuthInitForA6(initData);
                } catch (Exception e) {
                    Logger.e(LogTag.NOR, main.getId(), Optional.ofNullable(e.getMessage()).orElse(""));
                }
            };
        }

        @Override
        public BleCommand nextCommand(A6Device rootObj) {
            // Every received init packet is answered with DEVICE_A6_RESPONSE_INIT, which
            // serializes the data stored above.
            return DEVICE_A6_RESPONSE_INIT;
        }
    },
    /**
     * A6 回复初始化数据
     */
    DEVICE_A6_RESPONSE_INIT(0x000a) {

        @Override
        public CommandAction<A6Device> getAction() {
            return (frame, main) -> {
                CommandFrame sendFrame = new CommandFrame();
                sendFrame.setCommand(FatScaleCommand.DEVICE_A6_RESPONSE_INIT);
                // This serializes whatever AuthInitData the device holds, set either by
                // DEVICE_A6_RECEIVER_INIT or by DEVICE_A6_BIND_RESULT.nextCommand.
                sendFrame.setPayload(main.getAuthInitForA6().toBytes());
                sendFrame.setAckFrame(false);
                FrameChannel channel = main.getlLayer();
                channel.writeValue(sendFrame, null);
            };
        }

        @Override
        public BleCommand nextCommand(A6Device rootObj) {
            // After binding, the chain ends here. Otherwise the measure request follows.
            return rootObj.isBinding() ? null : FatScaleCommand.DEVICE_A6_MEASURE_SETTING;
        }
    },
    /**
     * A6 秤回复了设置命令
     */
    DEVICE_A6_SETTING_CALLBACK(0x1000),
    /**
     * A6 血压计回复了设置命令
     */
    DEVICE_A6_BP_SETTING_CALLBACK(0x1100) {

        @Override
        public CommandAction getAction() {
            // This only logs. The real decision is made in nextCommand.
            return (frame, main) -> Logger.i(LogTag.NOR, main.getId(), "receive setting callback do next step");
        }

        @Override
        public BleCommand nextCommand(A6Device rootObj) {
            // While binding, the bind notice follows; otherwise blood-pressure data is requested.
            return rootObj.isBinding() ? FatScaleCommand.DEVICE_A6_BIND_NOTICE : FatScaleCommand.GET_BP_MEASURE_DATA;
        }
    },
    /**
     * A6 通知秤开始测量
     */
    DEVICE_A6_MEASURE_SETTING(0x4801) {

        @Override
        public CommandAction getAction() {
            return (frame, main) -> {
                // After a 300 ms delay, the 4-byte payload (command bytes 0x48 0x01, then 0x01
                // 0x01) is written. Binding is cleared and the state is set to CONNECTED only
                // after the write call.
                Observable.timer(300, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                    byte[] payload = new byte[]{0x48, 0x01, 0x01, 0x01};
                    CommandFrame sendFrame = new CommandFrame();
                    sendFrame.setCommand(FatScaleCommand.DEVICE_A6_MEASURE_SETTING);
                    sendFrame.setPayload(payload);
                    sendFrame.setAckFrame(false);
                    FrameChannel channel = main.getlLayer();
                    channel.writeValue(sendFrame, null);
                    main.setBinding(false);
                    main.updateConnectStatus(ConnectionState.CONNECTED);
                });
            };
        }
    },
    /**
     * A6 体脂秤测量的数据
     */
    DEVICE_A6_WEIGHT_DATA(0x4802) {},
    /**
     * 推送用户数据到体脂秤
     */
    PUSH_USER_INFO_TO_WEIGHT_FOR_A6(0x1001),

    /**
     * 推送时间到体脂秤
     */
    PUSH_TIME_TO_WEIGHT_FOR_A6(0x1002),

    /**
     * 推送目标到体脂秤
     */
    PUSH_TARGET_TO_WEIGHT_FOR_A6(0x1003),

    /**
     * 推送单位到体脂秤
     */
    PUSH_UNIT_TO_WEIGHT_FOR_A6(0x1004),

    /**
     * 清除数据到体脂秤
     */
    PUSH_CLEAR_DATA_TO_WEIGHT_FOR_A6(0x1005),

    /**
     * 推送计算公式到体脂秤
     */
    PUSH_FORMULA_TO_WEIGHT_FOR_A6(0x1006),

    /**
     * 接收设置到体脂秤的用户信息
     */
    RECEIVE_USER_INFO_TO_WEIGHT_FOR_A6(0x2001),

    /**
     * 接收设置到体脂秤的目标
     */
    RECEIVE_TARGET_TO_WEIGHT_FOR_A6(0x2003),

    /**
     * 接收设置到体脂秤的单位
     */
    RECEIVE_UNIT_TO_WEIGHT_FOR_A6(0x2004),

    /**
     * A6 实时测量的数据
     */
    REAL_TIME_MEASURE_DATA(0xFFFF),

    /**
     * 推送心率开关到体脂秤
     */
    PUSH_HEART_RATE_SWITCH_FOR_A6(0x1007),
    /**
     * A6 血压计：获取测量数据
     */
    GET_BP_MEASURE_DATA(0x4901) {
        @Override
        @SuppressLint("CheckResult")
        public CommandAction<A6Device> getAction() {
            return (frame, main) -> {
                // The connection is reported as CONNECTED before the request is written.
                main.updateConnectStatus(ConnectionState.CONNECTED);
                // Byte 2 is the BP user number from DEVICE_A6_RECEIVER_AUTH, cast to a byte.
                byte payload[] = new byte[]{0x49, 0x01, (byte) main.getBpSyncUserNo(), 0x01};
                CommandFrame sendFrame = new CommandFrame();
                sendFrame.setCommand(FatScaleCommand.DEVICE_A6_MEASURE_SETTING);
                sendFrame.setPayload(payload);
                sendFrame.setAckFrame(false);

                FrameChannel channel = main.getlLayer();
                channel.writeValue(sendFrame, null);
            };
        }
    },

    /**
     * 推送UTC标准时间到血压计
     */
    BP_WRITE_UTC(0x1102) {
        @Override
        public CommandAction getAction() {
            // After a 200 ms delay, a 7-byte payload is written: command 0x1102, a 0x01 byte and a
            // 4-byte time value. ByteBuffer is big-endian by default.
            return (frame, main) -> Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                ByteBuffer buffer = ByteBuffer.allocate(7);
                buffer.putShort((short) 0x1102);
                buffer.put((byte) 0x01);
                // The time is a count of seconds after the fixed offset, cast to int.
                int utcTime = (int) ((System.currentTimeMillis() - 1262275200000L) / 1000);//2010/01/01 00:00:00 UTC+8
                buffer.putInt(utcTime);

                CommandFrame sendFrame = new CommandFrame();
                sendFrame.setCommand(FatScaleCommand.BP_WRITE_UTC);
                sendFrame.setPayload(buffer.array());
                sendFrame.setAckFrame(false);
                FrameChannel channel = main.getlLayer();
                channel.writeValue(sendFrame, null);
            });
        }
    },
    /**
     * 血压计测量的数据
     */
    BP_MEASURE_DATA(0x4902);

    /**
     * Set once per constant by the constructor. Every value is distinct, which lets fromCommand
     * return a single match.
     */
    private int commandValue;

    FatScaleCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    public int getCommandValue() {
        return commandValue;
    }

    /**
     * Returns 0 for every constant.
     */
    public int getCommandId() {
        return 0;
    }

    /**
     * Default when no body overrides it: the command has no action.
     */
    public CommandAction getAction() {
        return null;
    }

    /**
     * 返回下条指令
     */
    @Override
    public BleCommand nextCommand(A6Device rootObj) {
        return null;
    }

    @Override
    public BleCommand getWaitCommand(A6Device rootObj) {
        return null;
    }

    @Override
    public List<AbstractMeasureData> decode(CommandFrame rawData, A6Device rootObj) {
        // The factory picks a data type for this constant; null means the command carries no
        // measurement, so an empty list is returned. Multi-record types decode a list from the
        // payload. Single types decode in place, and a failure there gives an empty list. Each
        // result gets a random UUID and the device info. Any other exception is logged with the
        // payload hex and also gives an empty list.
        try {
            AbstractMeasureData data = MeasureDataFactory.getInstance().create(this);
            if (data == null) {
                return Collections.emptyList();
            }
            List<AbstractMeasureData> dataList;
            if (data instanceof AbstractMutiMeasureData) {
                dataList = ((AbstractMutiMeasureData) data).decodeList(rawData.getPayload());
            } else {
                try {
                    data.decode(rawData.getPayload());
                } catch (Exception e) {
                    Logger.e(LogTag.NOR, rootObj.getId(), e.getMessage());
                    return Collections.emptyList();
                }
                dataList = Collections.singletonList(data);
            }
            // A null list from decodeList is treated as empty for this loop only; dataList itself
            // is returned unchanged.
            Stream.of(Optional.ofNullable(dataList).orElse(Collections.emptyList()))
                    .forEach(a -> {
                        a.setId(UUID.randomUUID().toString());    //生成id
                        a.setDeviceInfo(rootObj.getDeviceInfo());    //设备信息
                    });
            return dataList;
        } catch (Exception e) {
            Logger.e(LogTag.BLE, rootObj.getId(), e.getMessage() + " for data: " + HexUtils.byte2hexString(rawData.getPayload()));
        }
        return Collections.emptyList();
    }

    /**
     * 根据指令值读取命令
     */
    public static FatScaleCommand fromCommand(int value) {
        // A linear scan over all constants. An unknown value gives null, so callers must handle a
        // missing command.
        for (FatScaleCommand command : FatScaleCommand.values()) {
            if (command.getCommandValue() == value) {
                return command;
            }
        }
        return null;
    }

    /**
     * 将验证码与设备Id异或，得到12位十六进制的设备ID
     */
    private static String buildDeviceId(byte[] validation, String mac) {
        // Example: validation 01 02 03 04 05 06 gives key 0x010203040506, and MAC
        // A0:B1:C2:D3:E4:F5 gives 0xA0B1C2D3E4F5. XOR gives a1b3c1d7e1f3. Both inputs are 48 bits,
        // so they fit in a long.
        mac = mac.replace(":", "");
        long key = Long.parseLong(HexUtils.byte2hexString(validation), 16);
        long value = Long.parseLong(mac, 16);
        long result = key ^ value;
        // Long.toHexString drops leading zero digits, so the result is brought back to 12 digits.
        String hex = HexUtils.formatWithZero(Long.toHexString(result), 12);
        return hex;
    }

    /**
     * A6 初始化数据的结构
     */
    static class AuthInitData {
        /**
         * 首要项
         */
        private int mtu;

        /**
         * 次要项
         */
        private int slaveLatency;

        /**
         * 次要项是否存在
         */
        private boolean isSlaveLatency;

        /**
         * 第三项
         */
        private int supervisoryTimeOut;

        /**
         * Set only by setSupervisoryTimeOut. It controls flag bit 2 and the matching byte in
         * toBytes.
         */
        private boolean isSupervisoryTimeOut;

        /**
         * 时间戳
         */
        private int timestamp;

        /**
         * Set from flag bit 3 by parse or by setTimestamp. It controls bit 3 and the 4-byte
         * timestamp in the reply.
         */
        private boolean hasTimestamp = false;

        /**
         * 时区
         */
        private int timezone;

        /**
         * Set from flag bit 4 by parse or by setTimezone. It controls bit 4 and the timezone byte.
         */
        private boolean hasTimezone = false;

        /**
         * 当前日期和时间
         */
        private boolean hasDate = false;

        /**
         * 年，short 类型
         */
        private int year;

        /**
         * 月，byte 类型
         */
        private int month;

        /**
         * 日，byte 类型
         */
        private int day;
        /**
         * 时，byte 类型
         */
        private int hour;
        /**
         * Minute and second complete the date block; they are written only when hasDate is true.
         */
        private int minute;
        private int second;

        /**
         * Each setter also raises its presence flag, and toBytes writes only the fields whose flag
         * is raised.
         */
        private void setSlaveLatency(int slaveLatency) {
            isSlaveLatency = true;
            this.slaveLatency = slaveLatency;
        }

        private void setSupervisoryTimeOut(int supervisoryTimeOut) {
            this.isSupervisoryTimeOut = true;
            this.supervisoryTimeOut = supervisoryTimeOut;
        }

        public void setTimestamp(int timestamp) {
            this.timestamp = timestamp;
            this.hasTimestamp = true;
        }

        public void setTimezone(int timezone) {
            this.timezone = timezone;
            this.hasTimezone = true;
        }


        /**
         * Fills all six date parts at once and marks the date as present for flag bit 5.
         */
        private void setDate(int year, int month, int day, int hour, int minute, int second) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.hasDate = true;
        }

        /**
         * Zero means absent, so an mtu of 0 can never be sent.
         */
        private boolean isMtu() {
            return this.mtu != 0;
        }

        /**
         * 从字节流中读取参数对象
         */
        private static AuthInitData parse(byte data[]) {
            // Bits 0 to 2 of the flag byte are each followed, in that order, by a 2-byte
            // big-endian unsigned value. Bits 3 to 5 carry no data and only request fields.
            // Example: flag 0x19 followed by 00 20 gives mtu 32, hasTimestamp and hasTimezone. Too
            // few bytes throw BufferUnderflowException to the caller.
            AuthInitData initData = new AuthInitData();
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
            int flag = NumberUtils.toInt(buffer.get());
            if (((flag >> 0) & 1) == 1) {
                initData.mtu = buffer.getChar();
            }
            if (((flag >> 1) & 1) == 1) {
                initData.setSlaveLatency(buffer.getChar());
            }
            if (((flag >> 2) & 1) == 1) {
                initData.setSupervisoryTimeOut(buffer.getChar());
            }
            if (((flag >> 3) & 1) == 1) {
                initData.hasTimestamp = true;
            }
            if (((flag >> 4) & 1) == 1) {
                initData.hasTimezone = true;
            }
            if (((flag >> 5) & 1) == 1) {
                initData.hasDate = true;
            }
            // clear only resets the buffer position and does not change the parsed result.
            buffer.clear();

            return initData;
        }

        /**
         * 将数据对象转换为回复的字节流
         */
        byte[] toBytes() {
            // The reply starts with the command value 0x000a as four hex digits, 000a.
            String command = HexUtils.byte2hexString(HexUtils.to2Bytes((short) DEVICE_A6_RESPONSE_INIT.getCommandValue()));
            StringBuilder out = new StringBuilder(command);

            // Example: parsed flag 0x19 (bits 0, 3 and 4) rebuilds as 0x19 with mtu, timestamp
            // and timezone.
            int flag = 0x00;
            if (isMtu()) {
                flag |= 0x01;
            }
            if (isSlaveLatency) {
                flag |= 0x01 << 1;
            }
            if (isSupervisoryTimeOut) {
                flag |= 0x01 << 2;
            }
            if (hasTimestamp) {
                flag |= 0x01 << 3;
            }
            if (hasTimezone) {
                flag |= 0x01 << 4;
            }
            if (hasDate) {
                flag |= 0x01 << 5;
            }

            out.append(HexUtils.formatWithZero(Integer.toHexString(flag & 0xFF), 2));
            if (isMtu()) {
                // Mtu, slaveLatency and supervisoryTimeOut are written as 2 hex digits each; for
                // example, mtu 20 is written as "14".
                out.append(HexUtils.formatWithZero(Integer.toHexString(mtu), 2));
            }
            if (isSlaveLatency) {
                // Only the low byte of slaveLatency, and of supervisoryTimeOut below, is written.
                out.append(HexUtils.formatWithZero(Integer.toHexString(slaveLatency & 0xFF), 2));
            }
            if (isSupervisoryTimeOut) {
                out.append(HexUtils.formatWithZero(Integer.toHexString(supervisoryTimeOut & 0xFF), 2));
            }
            if (hasTimestamp) {
                // The timestamp is written as 4 big-endian bytes, that is 8 hex digits.
                out.append(HexUtils.byte2hexString(ByteBuffer.allocate(4).putInt(timestamp).array()));
            }
            if (hasTimezone) {
                // The timezone is written as two hex digits.
                out.append(HexUtils.formatWithZero(Integer.toHexString(this.timezone), 2));
            }
            if (hasDate) {
                // The date block is 7 bytes: a 2-byte year, then one byte each for month, day,
                // hour, minute and second.
                byte dateLength = 2 + 1 + 1 + 1 + 1 + 1;
                byte[] bytes = new byte[dateLength];

                int offset = 0;

                byte[] tempYear = HexUtils.to2Bytes((short) year);
                System.arraycopy(tempYear, 0, bytes, offset, tempYear.length);
                offset += tempYear.length;

                bytes[offset] = (byte) (month & 0xFF);
                offset++;
                bytes[offset] = (byte) (day & 0xFF);
                offset++;
                bytes[offset] = (byte) (hour & 0xFF);
                offset++;
                bytes[offset] = (byte) (minute & 0xFF);
                offset++;
                bytes[offset] = (byte) (second & 0xFF);
                offset++;

                out.append(HexUtils.byte2hexString(bytes));
            }

            // The hex string is decoded back into raw bytes, which become the frame payload.
            return HexUtils.decodeHex(out.toString().toCharArray());
        }
    }

}
