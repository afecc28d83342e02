/*
 * Maps numeric command codes exchanged with a BLE fat scale or blood-pressure monitor to enum
 * constants. Each constant may carry an action to run when that command arrives, and a follow-up
 * command chosen from the connection's state. Handlers share state through the WifiDevice
 * connection: the auth step stores a validation code and user number that later writes read back,
 * and the init step stores an AuthInit that the response step encodes. Most replies are Frame
 * objects whose payload opens with the two bytes of a command code, written through the
 * connection's link layer. decode turns an incoming frame into measurement objects, and
 * fromCommand resolves a received code back to its constant.
 */
package com.calrovia.android.ble.core.protocol;

import android.annotation.SuppressLint;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.HttpHelper;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.util.TimeUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.ListMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Constants without a body inherit the defaults at the bottom: no action, no follow-up and no wait
 * command. Their code still lets fromCommand and decode recognise them.
 */
public enum DeviceCommand implements Command<WifiDevice, Frame> {


    ACK_COMMAND(0x0000),

    DEVICE_REGISTE_DEVICE_ID(0x0001) {
        @Override
        public DataAction getAction() {
            return (data, connection) -> {
                // The registration request runs on an io thread and its result is handled on the
                // main thread. An exception thrown inside create, such as a network or JSON
                // failure, is routed by RxJava to the error handler below.
                io.reactivex.Observable.<String>create(emitter -> {
                            HttpsURLConnection httpConnection = HttpHelper.createPostConnection("https://api-r1.device-cloud.example/device-rest/api/device/apply/v1.0/applyDeviceIdForBTSDK");
                            try {
                                JSONObject params = new JSONObject();
                                params.put("model", connection.getDeviceInfo().getDeviceName());
                                // The MAC is sent without colons, so a six-octet address becomes
                                // twelve hex digits.
                                params.put("mac", connection.getId().replace(":", ""));
                                params.put("hardwareVersion", connection.getDeviceInfo().getHardwareVersion());
                                params.put("softwareVersion", connection.getDeviceInfo().getSoftwareVersion());
                                HttpHelper.setRequestBody(httpConnection, params);
                                int code = httpConnection.getResponseCode();
                                String idValue;

                                if (code == HttpURLConnection.HTTP_OK) {
                                    String result = HttpHelper.getResponseBody(httpConnection);
                                    Logger.i("register result:" + result);
                                    JSONObject json = new JSONObject(result);
                                    JSONObject jData = json.optJSONObject("data");
                                    // A 200 reply takes deviceId from the nested data object; if
                                    // that object is absent the id is null.
                                    idValue = jData != null ? jData.optString("deviceId") : null;
                                } else {
                                    Logger.e("Could not retrieve response code from HttpUrlConnection."
                                            + code);
                                    // Any other status falls back to the colon-free MAC as the
                                    // device id, so the write below still gets a 12-hex-digit id.
                                    idValue = connection.getId().replace(":", "");
                                }
                                emitter.onNext(idValue);
                            } finally {
                                httpConnection.disconnect();
                            }
                        }
                ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .subscribe(id -> {
                            // The payload is the command bytes 0x0001, the id bytes and a trailing
                            // 0x01. A 12-hex-digit id gives 6 bytes, which fills the 9-byte buffer
                            // exactly (2 + 6 + 1).
                            byte[] deviceIdBytes = HexUtils.hexStringToBytes(id.replaceAll(":", ""));
                            ByteBuffer buffer = ByteBuffer.allocate(9)
                                    .put(new byte[]{0x00, 0x01})
                                    .put(deviceIdBytes)
                                    .put((byte) 0x01);
                            connection.getDeviceInfo().setDeviceId(id);
                            Frame frame = new Frame();
                            frame.setPayload(buffer.array());
                            frame.setCommand(DEVICE_REGISTE_DEVICE_ID);
                            frame.setAckFrame(false);
                            connection.getlLayer().writeValue(frame, null);
                        }, throwable -> {
                            // On failure the link is dropped first, then the bind receiver is told
                            // WRITE_DEVICE_ID_FAILED on the main thread.
                            connection.disconnect();
                            Observable.create(emitter -> {
                                connection.getBindReceiver().onReceiveBindState(BindState.WRITE_DEVICE_ID_FAILED);
                            }).subscribeOn(AndroidSchedulers.mainThread()).subscribe();
                        });
            };
        }
    },
    DEVICE_REGISTE_RESULT(0x0002) {
        @Override
        public DataAction getAction() {
            return (data, connection) -> {
                // Any payload marks registration as done; its content is only logged.
                connection.getDeviceInfo().setRegisterStatus(1);
                Logger.i("register result : " + HexUtils.byte2hex(data.getPayload()));
            };
        }
    },

    DEVICE_A6_BIND_NOTICE(0x0003) {
        @Override
        @SuppressLint("CheckResult")
        public DataAction getAction() {
            return (data, connection) -> {
                // The reply to the bind notice, command bytes 0x0003 followed by 0x01 and 0x01, is
                // written 200 ms after the notice arrives.
                Observable.timer(200, TimeUnit.MILLISECONDS)
                        .subscribe(v -> {
                            byte[] payload = ByteBuffer.allocate(4)
                                    .put((byte) 0x00)
                                    .put((byte) 0x3)
                                    .put((byte) 0x01)
                                    .put((byte) 0x01)
                                    .array();
                            Frame frame = new Frame();
                            frame.setCommand(DEVICE_A6_BIND_NOTICE);
                            frame.setPayload(payload);
                            frame.setAckFrame(false);

                            connection.getlLayer().writeValue(frame, null);
                        });
            };

        }
    },
    DEVICE_A6_BIND_RESULT(0x0004) {
        @SuppressLint("CheckResult")
        @Override
        public DataAction getAction() {
            return (data, connection) -> {
                // Binding ends here: the flag is cleared, the MAC is added to the manager's bonded
                // list, and the bind receiver gets BIND_SUCCESS.
                connection.setBinding(false);
                BleDeviceManager.getDefaultManager().addBondedMac(connection.getId());
                connection.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
                DeviceType deviceType = connection.getDeviceInfo().getDeviceType();
                // Only for a fat scale with this exact device name (case ignored), refresh and
                // then disable are called on the connection's GATT attributes 10 ms later.
                if (deviceType == DeviceType.FatScale && "GBF-2011-B".equalsIgnoreCase(connection.getDeviceInfo().getDeviceName())) {
                    Logger.i("close descriptor and re enable");
                    Observable.timer(10, TimeUnit.MILLISECONDS).subscribe(b -> {
                        connection.getBluetoothGattAttributes().refresh(connection.getBluetoothGatt());
                        connection.getBluetoothGattAttributes().disable();
                    });
                }
            };
        }

        @Override
        public Command nextCommand(WifiDevice connection) {
            // Fat scales stop after binding; every other device type goes on to request
            // blood-pressure data.
            return connection.getDeviceInfo().getDeviceType() == DeviceType.FatScale ? null : GET_BP_MEASURE_DATA;
        }
    },

    //认证相关
    DEVICE_A6_RECEIVER_AUTH(0x0007) {
        @Override
        public Command nextCommand(WifiDevice connection) {
            // Once the device's challenge is stored, the reply built by DEVICE_A6_AUTH always
            // follows.
            return DEVICE_A6_AUTH;
        }

        @Override
        public DataAction<WifiDevice> getAction() {
            return (data, connection) -> {
                // The payload holds a 6-byte validation code, then one byte stored as the
                // blood-pressure sync user number. A payload shorter than 7 bytes makes the
                // ByteBuffer read throw BufferUnderflowException.
                ByteBuffer buffer = ByteBuffer.wrap(data.getPayload()).order(ByteOrder.BIG_ENDIAN);
                byte[] validationCode = new byte[6];
                buffer.get(validationCode);
                // The device id is derived from the code and the MAC. The raw code is also kept
                // because DEVICE_A6_AUTH echoes it back.
                String deviceId = buildAuthCode(validationCode, connection.getId());
                connection.setBpSyncUserNo(ByteUtils.toInt(buffer.get()));
                connection.getDeviceInfo().setDeviceId(deviceId);
                connection.setValidationCode(validationCode);
            };
        }
    },
    DEVICE_A6_AUTH(0x0008) {
        @Override
        public DataAction<WifiDevice> getAction() {
            return (data, connection) -> {
                // The 11 bytes are the command bytes 0x0008, 0x01, the 6-byte code stored by
                // DEVICE_A6_RECEIVER_AUTH, a binding byte (1 while binding, else 0) and 0x02. A
                // stored code of any other length would underfill or overflow the buffer.
                byte[] payload = ByteBuffer.allocate(11)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put((byte) 0x00)
                        .put((byte) 0x8)
                        .put((byte) 0x01)
                        .put(connection.getValidationCode())
                        .put(connection.isBinding() ? (byte) 0x01 : (byte) 0x00)
                        .put((byte) 0x02)
                        .array();
                Frame frame = new Frame();
                frame.setCommand(DEVICE_A6_AUTH);
                frame.setPayload(payload);
                frame.setAckFrame(false);
                connection.getlLayer().writeValue(frame, null);
            };
        }


        @Override
        public Command nextCommand(WifiDevice deviceConnection) {
            DeviceType deviceType = deviceConnection.getDeviceInfo().getDeviceType();
            // Blood-pressure monitors go on to have their clock set. Other types send the bind
            // notice only while binding; otherwise the chain stops.
            return deviceType == DeviceType.BloodPressure ? BP_WRITE_UTC
                    : deviceConnection.isBinding() ? DEVICE_A6_BIND_NOTICE : null;
        }
    },
    DEVICE_A6_RECEIVER_INIT(0x0009) {
        @Override
        public DataAction<WifiDevice> getAction() {
            return (data, connection) -> {
                try {
                    // parse records which fields the device asks for; the steps below fill in the
                    // answers.
                    AuthInit init = AuthInit.parse(data.getPayload());
                    // A nonzero requested interval is replaced by 20. A zero interval counts as
                    // not requested, because hasInterval tests for nonzero.
                    if (init.hasInterval()) {
                        init.interval = 20;
                    }
                    if (init.hasTimestamp) {
                        // The timestamp is seconds since the Unix epoch, truncated to int.
                        final int currentTime = (int) (System.currentTimeMillis() / 1000);
                        init.setTimestamp(currentTime);
                    }
                    if (init.hasTimezone) {
                        // The timezone code string from TimeUtils is read as hexadecimal to get
                        // the value sent.
                        init.setTimezone(Integer.parseInt(TimeUtils.getTimezoneCode(TimeUtils.getCurrentTimezoneOffset()), 16));
                    }
                    if (init.hasDate) {
                        init.setDate(TimeUtils.getCurrentYear(), TimeUtils.getCurrentMonth(),
                                TimeUtils.getCurrentDay(), TimeUtils.getCurrentHour(),
                                TimeUtils.getCurrentMin(), TimeUtils.getCurrentSecond());
                    }
                    connection.setAuthInitForA6(init);
                } catch (Exception e) {
                    // Any parse or fill failure stores null. nextCommand then returns null, so no
                    // response is sent.
                    connection.setAuthInitForA6(null);
                    Logger.e(e, Optional.ofNullable(e.getMessage()).orElse(""));
                }
            };
        }

        @Override
        public Command nextCommand(WifiDevice deviceConnection) {
            return deviceConnection.getAuthInitForA6() == null ? null : DEVICE_A6_RESPONSE_INIT;
        }
    },
    DEVICE_A6_RESPONSE_INIT(0x000A) {

        @Override
        public DataAction<WifiDevice> getAction() {
            return (data, connection) -> {
                Frame frame = new Frame();
                frame.setCommand(DEVICE_A6_RESPONSE_INIT);
                // Precondition: a non-null AuthInit must be stored. DEVICE_A6_RECEIVER_INIT's
                // nextCommand only leads here when it is.
                frame.setPayload(connection.getAuthInitForA6().encode());
                frame.setAckFrame(false);
                connection.getlLayer().writeValue(frame, null);
            };
        }

        @Override
        public Command nextCommand(WifiDevice connection) {
            // While binding the chain stops here. Otherwise fat scales get measurement settings
            // and every other type requests blood-pressure data.
            if (connection.isBinding()) {
                return null;
            } else {
                DeviceType deviceType = connection.getDeviceInfo().getDeviceType();
                return deviceType == DeviceType.FatScale ? DeviceCommand.DEVICE_A6_MEASURE_SETTING : DeviceCommand.GET_BP_MEASURE_DATA;
            }
        }
    },
    DEVICE_A6_SETTING_CALLBACK(0x1000),
    DEVICE_A6_BP_SETTING_CALLBACK(0x1100) {
        @Override
        public DataAction getAction() {
            return (data, connection) -> {
                Logger.i("receive setting callback do next step");
            };
        }

        @Override
        public Command nextCommand(WifiDevice device) {
            // After the blood-pressure settings callback, a binding device gets the bind notice
            // and any other requests measurement data.
            return device.isBinding() ? DeviceCommand.DEVICE_A6_BIND_NOTICE : DeviceCommand.GET_BP_MEASURE_DATA;
        }
    },
    DEVICE_A6_MEASURE_SETTING(0x4801) {
        @Override
        public DataAction getAction() {
            return (d, connection) -> {
                // The write and both state changes happen inside the timer callback. So the
                // connection leaves binding and becomes CONNECTED 300 ms after this command
                // arrives, not at once.
                Observable.timer(300, TimeUnit.MILLISECONDS).subscribe(v -> {
                    byte[] payload = new byte[]{0x48, 0x1, 0x1, 0x1};
                    Frame frame = new Frame();
                    frame.setCommand(DeviceCommand.DEVICE_A6_MEASURE_SETTING);
                    frame.setPayload(payload);
                    frame.setAckFrame(false);
                    connection.getlLayer().writeValue(frame, null);
                    connection.setBinding(false);
                    connection.updateConnectStatus(ConnectionState.CONNECTED);
                });
            };
        }
    },
    DEVICE_A6_WEIGHT_DATA(0x4802) {},
    //推送参数给A6
    PUSH_USER_INFO_TO_WEIGHT_FOR_A6(0x1001),
    PUSH_TIME_TO_WEIGHT_FOR_A6(0x1002),
    PUSH_TARGET_TO_WEIGHT_FOR_A6(0x1003),
    PUSH_UNIT_TO_WEIGHT_FOR_A6(0x1004),
    PUSH_CLEAR_DATA_TO_WEIGHT_FOR_A6(0x1005),
    PUSH_FORMULA_TO_WEIGHT_FOR_A6(0x1006),
    //用户配置称接收的
    RECEIVE_USER_INFO_TO_WEIGHT_FOR_A6(0x2001),
    RECEIVE_TARGET_TO_WEIGHT_FOR_A6(0x2003),
    RECEIVE_UNIT_TO_WEIGHT_FOR_A6(0x2004),
    REAL_TIME_MEASURE_DATA(0xffff),

    PUSH_HEART_RATE_SWITCH_FOR_A6(0x1007),

    // 以下为血压计独有部分
    GET_BP_MEASURE_DATA(0x4901) {
        @Override
        @SuppressLint("CheckResult")
        public DataAction<WifiDevice> getAction() {
            return (data, connection) -> {
                // The connection is marked CONNECTED before the request is written. The payload
                // opens with 0x49, 0x01, and its third byte is the user number stored by
                // DEVICE_A6_RECEIVER_AUTH, cut to one byte.
                connection.updateConnectStatus(ConnectionState.CONNECTED);
                byte[] gcmd = new byte[]{0x49, 1, (byte) connection.getBpSyncUserNo(), 1};
                Frame frame = new Frame();
                frame.setCommand(DeviceCommand.DEVICE_A6_MEASURE_SETTING);
                frame.setPayload(gcmd);
                frame.setAckFrame(false);
                connection.getlLayer().writeValue(frame, null);
            };
        }
    },
    BP_WRITE_UTC(0x1102) {
        @Override
        public DataAction getAction() {
            return (data, connection) -> {
                Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(a -> {
                    // 200 ms after the trigger, this writes 7 bytes: 0x11, 0x02, 0x01, then the
                    // first four bytes from getUTCbytes.
                    byte[] utcs = TimeUtils.getUTCbytes();
                    byte[] commandCode = new byte[]{0x11, 0x02};
                    byte[] sendData = new byte[7];
                    System.arraycopy(commandCode, 0, sendData, 0, 2);
                    sendData[2] = 0x01;
                    sendData[3] = utcs[0];
                    sendData[4] = utcs[1];
                    sendData[5] = utcs[2];
                    sendData[6] = utcs[3];
                    Frame frame = new Frame();
                    frame.setCommand(BP_WRITE_UTC);
                    frame.setPayload(sendData);
                    frame.setAckFrame(false);
                    connection.getlLayer().writeValue(frame, null);
                });
            };
        }
    },
    BP_MEASURE_DATA(0x4902);


    DeviceCommand(int commandValue) {
        this.commandValue = commandValue;
    }

    /**
     * The on-wire code, compared by fromCommand and returned by getCommandValue.
     */
    private int commandValue;


    @Override
    public int getCommandValue() {
        return commandValue;
    }

    /**
     * These defaults apply to every constant that does not override them. A null action means
     * nothing runs, and a null next command ends the chain.
     */
    @Override
    public DataAction getAction() {
        return null;
    }

    @Override
    public Command nextCommand(WifiDevice connection) {
        return null;
    }

    @Override
    public Command getWaitCommand(WifiDevice connection) {
        return null;
    }


    @Override
    public List<AbstractMeasureData> decode(Frame frame, WifiDevice connection) {
        try {
            // MeasureFactory picks a measurement type for this constant. A null result means the
            // command carries no measurement, so an empty list is returned.
            AbstractMeasureData data = MeasureFactory.getInstance().create(this);
            if (data == null) {
                return Collections.emptyList();
            }
            List<AbstractMeasureData> measureList;
            // List types decode several records from one payload; others decode a single record. A
            // failed single decode returns an empty list instead of throwing.
            if (data instanceof ListMeasureData) {
                ListMeasureData<List<AbstractMeasureData>> listData = (ListMeasureData) data;
                measureList = listData.decodeList(frame.getPayload());
            } else {
                try {
                    data.decode(frame.getPayload());
                } catch (Exception e) {
                    Logger.e(e.getMessage());
                    return Collections.emptyList();
                }
                measureList = Collections.singletonList(data);
            }
            // Each record gets a fresh random UUID and the connection's device info. The Optional
            // lets the loop tolerate a null list from decodeList.
            Stream.of(Optional.ofNullable(measureList).orElse(Collections.emptyList())).forEach(measureData -> {
                measureData.setId(UUID.randomUUID().toString());
                measureData.setDeviceInfo(connection.getDeviceInfo());
            });
            return measureList;
        } catch (Exception e) {
            // Any other failure logs the payload as hex and yields an empty list.
            Logger.e(e, e.getMessage() + " for data: " + HexUtils.byte2hexString(frame.getPayload()));
            return Collections.emptyList();
        }
    }

    /**
     * Linear scan in declaration order. The codes are distinct, so at most one constant matches;
     * an unknown code returns null, which callers must handle.
     */
    public static DeviceCommand fromCommand(int cmd) {
        for (DeviceCommand deviceCommand : DeviceCommand.values()) {
            if (deviceCommand.getCommandValue() == cmd) {
                return deviceCommand;
            }
        }
        return null;
    }

    // XORs the validation code with the MAC address to derive the device id
    private static String buildAuthCode(byte[] value, String mac) {
        final String macHex = mac.replace(":", "");
        // Example: code bytes 01 02 03 04 05 06 and MAC 11:22:33:44:55:66 XOR to 0x102030405060.
        // Long.toHexString drops leading zeros, so its output is handed to formatWithZero with
        // width 12.
        final long deviceCodeMac = Long.parseLong(HexUtils.byte2hexString(value), 16);
        final long macLong = Long.parseLong(macHex, 16);
        final long resultMac = macLong ^ deviceCodeMac;
        return HexUtils.formatWithZero(Long.toHexString(resultMac), 12);
    }

    /**
     * Holds the device's init request: each optional field is paired with a has-flag. It is filled
     * by parse, completed by the DEVICE_A6_RECEIVER_INIT handler and serialised by encode.
     * interval has no flag of its own; a nonzero value is its flag.
     */
    static class AuthInit {
        private int interval;
        private int bit1Value;
        private boolean hasBit1Value;
        private int bit2Value;
        private boolean hasBit2Value;
        private int timestamp;
        private boolean hasTimestamp = false;
        private int timezone;
        private boolean hasTimezone = false;
        private int year;
        private int month;
        private int day;
        private int hour;
        private int minute;
        private int second;
        private boolean hasDate = false;

        private void setBit1Value(int bit1Value) {
            this.hasBit1Value = true;
            this.bit1Value = bit1Value;
        }

        private void setBit2Value(int bit2Value) {
            this.hasBit2Value = true;
            this.bit2Value = bit2Value;
        }

        private void setTimestamp(int timestamp) {
            this.timestamp = timestamp;
            this.hasTimestamp = true;
        }

        private void setTimezone(int timezone) {
            this.timezone = timezone;
            this.hasTimezone = true;
        }

        private void setDate(int year, int month, int day, int hour, int minute, int second) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.minute = minute;
            this.second = second;
            this.hasDate = true;
        }

        private boolean hasInterval() {
            return this.interval != 0;
        }

        /**
         * Example: flag 0x39 (0b111001). Bit 0 reads a 2-byte unsigned big-endian interval, and
         * bits 1 and 2 are clear. Bits 3, 4 and 5 set the timestamp, timezone and date flags
         * without reading any bytes, so only bits 0 to 2 consume payload.
         */
        private static AuthInit parse(byte[] payload) {
            AuthInit init = new AuthInit();
            ByteBuffer buffer = ByteBuffer.wrap(payload).order(ByteOrder.BIG_ENDIAN);
            int flag = ByteUtils.toInt(buffer.get());
            if ((flag & 0b1) == 1) {
                init.interval = buffer.getChar();
            }
            if ((flag >> 1 & 0b1) == 1) {
                init.setBit1Value(buffer.getChar());
            }
            if ((flag >> 2 & 0b1) == 1) {
                init.setBit2Value(buffer.getChar());
            }
            init.hasTimestamp = ((flag >> 3 & 0b1) == 1);
            init.hasTimezone = ((flag >> 4 & 0b1) == 1);
            init.hasDate = ((flag >> 5 & 0b1) == 1);
            buffer.clear();
            return init;
        }

        byte[] encode() {
            // The response opens with the hex of command value 0x000A as produced by to4Bytes.
            String headerCode = HexUtils.byte2hexString(HexUtils.to4Bytes((short) DEVICE_A6_RESPONSE_INIT.getCommandValue()));
            StringBuilder builder = new StringBuilder();
            builder.append(headerCode);
            // The flag is rebuilt from the has-flags, using the same bit positions that parse
            // reads. A request flag of 0x39 answered with interval 20 therefore produces 0x39
            // again.
            int flag = 0;
            if (hasInterval()) {
                flag |= 0b1;
            }
            if (hasBit1Value) {
                flag |= 0b10;
            }
            if (hasBit2Value) {
                flag |= 0b100;
            }
            if (hasTimestamp) {
                flag |= 0b1000;
            }
            if (hasTimezone) {
                flag |= (0b10000);
            }
            if (hasDate) {
                flag |= (0b100000);
            }
            flag &= 0xff;
            builder.append(HexUtils.formatWithZero(Integer.toHexString(flag), 2));
            if (hasInterval()) {
                // Fields follow in flag-bit order; interval 20 is written as "14".
                builder.append(HexUtils.formatWithZero(Integer.toHexString(interval), 2));
            }
            if (hasBit1Value) {
                // Only the low byte of each bit value is sent.
                builder.append(HexUtils.formatWithZero(Integer.toHexString(bit1Value & 0xff), 2));
            }
            if (hasBit2Value) {
                builder.append(HexUtils.formatWithZero(Integer.toHexString(bit2Value & 0xff), 2));
            }
            if (hasTimestamp) {
                byte[] bytes = HexUtils.to4Bytes(timestamp);
                builder.append(HexUtils.byte2hexString(bytes));
            }
            if (hasTimezone) {
                builder.append(HexUtils.formatWithZero(Integer.toHexString(timezone), 2));
            }
            if (hasDate) {
                // The 7 bytes hold the year bytes from to4Bytes, then month, day, hour, minute and
                // second as one byte each. That leaves room for exactly two year bytes.
                byte[] dateArr = new byte[7];
                int index = 0;
                byte[] yearBytes = HexUtils.to4Bytes((short) year);
                System.arraycopy(yearBytes, 0, dateArr, index, yearBytes.length);
                index += yearBytes.length;
                dateArr[index++] = (byte) month;
                dateArr[index++] = (byte) day;
                dateArr[index++] = (byte) hour;
                dateArr[index++] = (byte) minute;
                dateArr[index++] = (byte) second;
                String dateHex = HexUtils.byte2hexString(dateArr);
                builder.append(dateHex);
            }
            // The hex string built above is decoded into the bytes that are sent.
            return HexUtils.decodeHex(builder.toString().toCharArray());
        }
    }
}
