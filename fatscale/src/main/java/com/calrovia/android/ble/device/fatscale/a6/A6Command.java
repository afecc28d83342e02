/*
 * Maps each numeric command value of the scale's framed BLE protocol to an enum constant that can
 * carry a DataAction, a follow-up command and a decoder for measurement payloads. The handshake is
 * chained through nextCommand: the auth frame stores a validation code and BP user number on the
 * peripheral, the auth reply echoes that code back, the init frame is parsed into AuthInitForA6
 * and answered with phone-side values, and then bind steps or measurement setup follow depending
 * on the peripheral's binding flag. Outgoing frames are A6TLFrame objects written through the
 * peripheral's link layer, several of them after RxJava timer delays. Registration posts device
 * details to a web service off the main thread and writes the returned or MAC-derived id to the
 * device. Shared state lives on the A6Peripheral: validation code, user number, binding flag, init
 * settings and device info.
 */
package com.calrovia.android.ble.device.fatscale.a6;

import android.annotation.SuppressLint;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.core.util.HttpsUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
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
 * Constants with no body keep the defaults declared below: null action, no follow-up and no wait
 * command, so they only identify a frame type and select a decoder in decode.
 */
public enum A6Command implements MeasureCommand<A6Peripheral, A6TLFrame> {

    ACK_COMMAND(0x00),
    /**
     * The action runs the HTTPS exchange on the io scheduler and handles its single result on the
     * main thread through observeOn.
     */
    DEVICE_REGISTE_DEVICE_ID(0x01) {
        @Override
        public DataAction getAction() {
            return (frame, a6Peripheral) ->
                    Observable.create((ObservableEmitter<String> e) -> {
                        // The connection is created before the try block, so the finally clause
                        // that disconnects it only covers failures after creation.
                        HttpsURLConnection connection = HttpsUtils.createPostConnection("https://api.example/device-rest/api/device/apply/v1.0/applyDeviceIdForBTSDK");
                        try {
                            // The request body names the model, the MAC with colons stripped and
                            // both version strings; e.g. MAC 12:34:56:78:9A:BC is sent as
                            // 123456789ABC.
                            JSONObject object = new JSONObject();
                            object.put("model", a6Peripheral.getDeviceInfo().getDeviceName());
                            object.put("mac", a6Peripheral.getId().replace(":", ""));
                            object.put("hardwareVersion", a6Peripheral.getDeviceInfo().getHardwareVersion());
                            object.put("softwareVersion", a6Peripheral.getDeviceInfo().getSoftwareVersion());
                            HttpsUtils.setRequestBody(connection, object);
                            int responseCode = connection.getResponseCode();
                            String deviceId = null;
                            // A status other than 200 does not fail the chain: the colon-free MAC
                            // becomes the device id, so the device still receives a 12-hex-digit
                            // id.
                            if (responseCode != 200) {
                                Log.e(EventType.NET, a6Peripheral.getId(), "Could not retrieve response code from HttpUrlConnection." + responseCode);
                                // register failed  ，need mac to do device id for app layer
                                deviceId = a6Peripheral.getId().replace(":", "");
                            } else {
                                String json = HttpsUtils.getResponseBody(connection);
                                Log.i(EventType.NET, a6Peripheral.getId(), "register result:" + json);
                                JSONObject jsonObject = new JSONObject(json);
                                // The id comes from the response's data object; if that object is
                                // absent the id stays null.
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    deviceId = data.optString("deviceId");
                                }
                            }
                            // Exceptions thrown in this block, such as network or JSON errors,
                            // leave the create lambda and reach the error callback below instead
                            // of this onNext.
                            e.onNext(deviceId);
                        } finally {
                            connection.disconnect();
                        }
                    }).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe((o) -> {
                                String deviceId = o;
                                // container mac length 6 byte
                                byte[] deviceIdByte = DataUtils.hexStringToBytes(deviceId.replaceAll(":", ""));
                                byte[] array = ByteBuffer.allocate(9)
                                        .put(new byte[]{0x00, 0x01}) // command 0x0001
                                        .put(deviceIdByte)
                                        .put((byte) 0x01)
                                        .array();
                                // The id is stored on the device info before the frame is written,
                                // so readers of the device info see the id that was sent.
                                a6Peripheral.getDeviceInfo().setDeviceId(deviceId);
                                A6TLFrame a6TLFrame = new A6TLFrame();
                                a6TLFrame.setPayload(array);
                                a6TLFrame.setCommand(A6Command.DEVICE_REGISTE_DEVICE_ID);
                                a6TLFrame.setAckFrame(false);
                                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
                            }, throwable ->  {
                                // on failure disconnect and report the bind failure
                                a6Peripheral.disconnect();
                                // The bind callback is wrapped in a create lambda subscribed on
                                // the main thread so the receiver is invoked there; the lambda
                                // never emits anything.
                                Observable.create((ObservableEmitter<String> e) -> a6Peripheral.getBindReceiver()
                                        .onReceiveBindState(BindState.WRITE_DEVICE_ID_FAILED)).subscribeOn(AndroidSchedulers.mainThread())
                                        .subscribe();
                            });
        }
    },
    DEVICE_REGISTE_RESULT(0x02) {
        @Override
        public DataAction getAction() {
            return (frame, a6Peripheral) -> {
                // Any frame with this command sets registration status to 1 whatever its payload
                // holds; the payload is only logged as hex.
                a6Peripheral.getDeviceInfo().setRegisterStatus(1);
                Log.i(EventType.BLE, a6Peripheral.getId(), "register result : " + DataUtils.byte2hex(frame.getPayload()));
            };
        }
    },
    DEVICE_A6_BIND_NOTICE(0x03) {
        @Override
        @SuppressLint("CheckResult")
        public DataAction getAction() {
            // The reply is delayed 200 ms by an RxJava timer, which by default fires on the
            // computation scheduler; the 4-byte payload is command 0x0003 followed by 01 01.
            return (frame, a6Peripheral) -> Observable.timer(200L, TimeUnit.MILLISECONDS).subscribe((aLong -> {
                byte[] array = ByteBuffer.allocate(4)
                        .put((byte) 0x00)
                        .put((byte) 0x03) // command
                        .put((byte) 0x01)
                        .put((byte) 0x01)
                        .array();
                A6TLFrame a6TLFrame = new A6TLFrame();
                a6TLFrame.setCommand(A6Command.DEVICE_A6_BIND_NOTICE);
                a6TLFrame.setPayload(array);
                a6TLFrame.setAckFrame(false);
                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
            }));
        }
    },
    DEVICE_A6_BIND_RESULT(0x04) {
        @Override
        @SuppressLint("CheckResult")
        public DataAction getAction() {
            return (frame, a6Peripheral) -> {
                // The binding flag is cleared before the MAC is added to the bonded list and
                // success is reported, so later isBinding checks in nextCommand take the
                // non-binding branch.
                a6Peripheral.setBinding(false);
                // save mac address to bonded list
                BleDeviceManager.getDefaultManager().addBondedMac(a6Peripheral.getId());
                a6Peripheral.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
                // Only for this one device name is the GATT attribute cache refreshed and then
                // disabled, 10 ms after success has been reported.
                if ("GBF-2011-B".equalsIgnoreCase(a6Peripheral.getDeviceInfo().getDeviceName())) {
                    Log.i(EventType.NOR, a6Peripheral.getId(), "close descriptor and re enable");
                    Observable.timer(10, TimeUnit.MILLISECONDS).subscribe((aLong -> {
                        // refresh set enable to false
                        a6Peripheral.getBluetoothGattAttributes().refresh(a6Peripheral.getBluetoothGatt());
                        // set enable is false
                        a6Peripheral.getBluetoothGattAttributes().disable();
                    }));
                }
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // No follow-up command is named after a bind result.
            return null;
        }
    },

    DEVICE_A6_RECEIVER_AUTH(0x07) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {
                // The payload must hold at least 7 bytes: a 6-byte validation code, then one
                // unsigned byte for the BP user number, so 0xFF reads as 255; a shorter payload
                // throws from the buffer read.
                ByteBuffer bf = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                byte[] validationCode = new byte[6];
                bf.get(validationCode);
                // All reads and the id derivation happen before any setter runs, so a short
                // payload or malformed MAC throws without leaving partial state on the peripheral.
                String deviceId = getDeviceId(validationCode, a6Peripheral.getId());
                int bpUserNo = UnsignedBytes.toInt(bf.get());
                a6Peripheral.setBpSyncUserNo(bpUserNo);
                a6Peripheral.getDeviceInfo().setDeviceId(deviceId);
                // This stored code is what DEVICE_A6_AUTH echoes back next.
                a6Peripheral.setValidationCode(validationCode);
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // The auth reply always follows the received auth frame, which is why DEVICE_A6_AUTH
            // can rely on the validation code already being set.
            return DEVICE_A6_AUTH;
        }
    },

    DEVICE_A6_AUTH(0x08) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {

                // Payload layout, 11 bytes: 00 08 01, the 6-byte validation code, 01 while binding
                // or 00 otherwise, then 02; a code of any other length would not fill the buffer
                // exactly.
                byte[] array = ByteBuffer.allocate(11)
                        .order(ByteOrder.BIG_ENDIAN)
                        .put((byte) 0x00)
                        .put((byte) 0x08)  // command
                        .put((byte) 0x01)
                        .put(a6Peripheral.getValidationCode())
                        .put((byte) (a6Peripheral.isBinding() ? 0x01 : 0x00))
                        .put((byte) 0x02)
                        .array();
                A6TLFrame a6TLFrame = new A6TLFrame();
                a6TLFrame.setCommand(DEVICE_A6_AUTH);
                a6TLFrame.setPayload(array);
                a6TLFrame.setAckFrame(false);
                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // While binding, the bind notice follows the auth reply; outside binding no follow-up
            // is named here.
            return t.isBinding() ? DEVICE_A6_BIND_NOTICE : null;
        }
    },

    DEVICE_A6_RECEIVER_INIT(0x09) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, p) -> {
                try {
                    // Parsing reads only the flags and any MTU, latency and timeout values; the
                    // time fields are filled in below from the phone's clock for each flag the
                    // device set.
                    AuthInitForA6 authInitForA6 = AuthInitForA6.initFromData(frame.getPayload());
                    // A non-zero reported MTU is replaced by 20; a reported MTU of 0 leaves isMtu
                    // false, so the reply drops bit 0.
                    if (authInitForA6.isMtu()) {
                        authInitForA6.mtu = 20;
                    }
                    if (authInitForA6.isSettingUtc) {
                        // UTC is whole seconds since the epoch from the system clock, narrowed to
                        // int.
                        authInitForA6.setUtc((int) (System.currentTimeMillis() / 1000));
                    }
                    if (authInitForA6.isSettingTimeZone) {
                        // The timezone code arrives as hex text and is parsed base 16, so a code
                        // of "1a" becomes 26.
                        String timezoneHexStr = DateUtils.getTimezoneCode(DateUtils.getCurrentTimezoneOffset());
                        authInitForA6.setTimeZone(Integer.parseInt(timezoneHexStr, 16));
                    }
                    if (authInitForA6.isSettingTimeStamp) {
                        authInitForA6.setTimeStamp(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth(), DateUtils.getCurrentDay(), DateUtils.getCurrentHour(), DateUtils.getCurrentMin(), DateUtils.getCurrentSecond());
                    }
                    p.setAuthInitForA6(authInitForA6);
                } catch (Exception e) {
                    // Any parse failure, such as a flag bit whose 2-byte value is missing, is only
                    // logged and the new settings are not stored on the peripheral.
                    Log.e(EventType.NOR, p.getId(), Optional.ofNullable(e.getMessage()).orElse(""));
                }
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // The init response always follows, built from the settings stored above.
            return DEVICE_A6_RESPONSE_INIT;
        }
    },

    DEVICE_A6_RESPONSE_INIT(0x0a) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {
                A6TLFrame a6TLFrame = new A6TLFrame();
                a6TLFrame.setCommand(DEVICE_A6_RESPONSE_INIT);
                // The payload comes entirely from toBytes, which writes its own command bytes
                // first.
                a6TLFrame.setPayload(a6Peripheral.getAuthInitForA6().toBytes());
                a6TLFrame.setAckFrame(false);
                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // if is binding don't send command for second step
            return t.isBinding() ? null : DEVICE_A6_MEASURE_SETTING;
        }
    },

    /**
     * No action or follow-up; it lets the value 0x1000 resolve through fromCommand and the
     * decoder.
     */
    DEVICE_A6_SETTING_CALLBACK(0x1000),

    DEVICE_A6_BP_SETTING_CALLBACK(0x1100) {
        @Override
        public DataAction getAction() {
            // Only logs; the branching happens in nextCommand.
            return (frame, a6Peripheral) -> Log.i(EventType.NOR, a6Peripheral.getId(), "receive setting callback do next step");
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // While binding, the bind notice comes next; otherwise the BP data request does.
            return t.isBinding() ? DEVICE_A6_BIND_NOTICE : GET_BP_MEASURE_DATA;
        }
    },

    DEVICE_A6_MEASURE_SETTING(0x4801) {
        @Override
        public DataAction getAction() {
            // After a 300 ms delay the device is sent 48 01 01 01; the binding flag is cleared and
            // the state reported as CONNECTED only after the write is issued.
            return (frame, a6Peripheral) -> Observable.timer(300, TimeUnit.MILLISECONDS).subscribe((aLong) -> {
                // heart and body fat real time data
                byte[] values = new byte[]{0x48, 0x01, 0x01, 0x01};
                A6TLFrame a6TLFrame = new A6TLFrame();
                a6TLFrame.setCommand(DEVICE_A6_MEASURE_SETTING);
                a6TLFrame.setPayload(values);
                a6TLFrame.setAckFrame(false);
                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
                a6Peripheral.setBinding(false);
                a6Peripheral.updateConnectStatus(ConnectionState.CONNECTED);
            });
        }
    },
    /**
     * Data-carrying constants keep default behaviour; decode relies on MeasureDataFactory to map
     * each to a data type.
     */
    DEVICE_A6_WEIGHT_DATA(0x4802),

    PUSH_USER_INFO_TO_WEIGHT_FOR_A6(0x1001),
    PUSH_TIME_TO_WEIGHT_FOR_A6(0x1002),
    PUSH_TARGET_TO_WEIGHT_FOR_A6(0x1003),
    PUSH_UNIT_TO_WEIGHT_FOR_A6(0x1004),
    PUSH_CLEAR_DATA_TO_WEIGHT_FOR_A6(0x1005),
    PUSH_FORMULA_TO_WEIGHT_FOR_A6(0x1006),
    RECEIVE_USER_INFO_TO_WEIGHT_FOR_A6(0x2001),
    RECEIVE_TARGET_TO_WEIGHT_FOR_A6(0x2003),
    RECEIVE_UNIT_TO_WEIGHT_FOR_A6(0x2004),
    REAL_TIME_MEASURE_DATA(0xFFFF),
    PUSH_HEART_RATE_SWITCH_FOR_A6(0x1007),
    GET_BP_MEASURE_DATA(0x4901) {
        @Override
        @SuppressLint("CheckResult")
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {
                // next get blood pressure data
                a6Peripheral.updateConnectStatus(ConnectionState.CONNECTED);
                // The third byte is the user number stored by DEVICE_A6_RECEIVER_AUTH; it was read
                // as one unsigned byte, so the cast back keeps it intact, e.g. 200 goes out as
                // 0xC8.
                byte[] values = new byte[]{0x49, 0x01, (byte) a6Peripheral.getBpSyncUserNo(), 0x01};
                A6TLFrame a6TLFrame = new A6TLFrame();
                a6TLFrame.setCommand(GET_BP_MEASURE_DATA);
                a6TLFrame.setPayload(values);
                a6TLFrame.setAckFrame(false);
                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
            };
        }
    },
    BP_WRITE_UTC(0x1102) {
        @Override
        public DataAction getAction() {
            // After 200 ms the payload 11 02 01 is followed by the first four bytes from
            // getUTCbytes, giving 7 bytes; getUTCbytes must return at least four bytes or building
            // the array throws.
            return (frame, a6Peripheral) -> Observable.timer(200L, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                // UTC time
                byte[] timeBytes = DateUtils.getUTCbytes();
                byte[] frameHeader = new byte[]{0x11, 0x02};
                byte[] commandPayload = new byte[] {frameHeader[0], frameHeader[1], 0x01, timeBytes[0], timeBytes[1], timeBytes[2], timeBytes[3]};
                A6TLFrame a6TLFrame = new A6TLFrame();
                a6TLFrame.setCommand(BP_WRITE_UTC);
                a6TLFrame.setPayload(commandPayload);
                a6TLFrame.setAckFrame(false);
                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
            });
        }
    },
    BP_MEASURE_DATA(0x4902),
    ;
    /**
     * Numeric code of the command, matched by fromCommand; every constant in this enum has a
     * distinct value.
     */
    private int commandValue;

    A6Command(int commandValue) {
        this.commandValue = commandValue;
    }

    public int getCommandValue() {
        return commandValue;
    }

    public int getCommandId() {
        return 0;
    }

    /**
     * Defaults for constants without a body: no wait command, no next command and a null action.
     */
    @Override
    public MeasureCommand getWaitCommand(A6Peripheral t) {
        return null;
    }

    @Override
    public MeasureCommand nextCommand(A6Peripheral t) {
        return null;
    }


    public DataAction getAction() {
        return null;
    }

    @Override
    public List<AbstractMeasureData> decode(A6TLFrame frame, A6Peripheral peripheral) {
        // Decoding picks a data object for this command from MeasureDataFactory; each failure path
        // shown logs and returns an empty list instead of throwing.
        try {
            AbstractMeasureData measureData = MeasureDataFactory.getInstance().create(this);
            // can not find match data
            if (measureData == null) {
                return Collections.emptyList();
            }
            // if is multi value type
            List<AbstractMeasureData> measureDataList;
            // Multi-value types split the whole payload into a list themselves; single-value types
            // decode in place and are wrapped in a one-element list.
            if (measureData instanceof AbstractMutiMeasureData) {
                measureDataList = ((AbstractMutiMeasureData) measureData).decodeList(frame.getPayload());
            } else {
                try {
                    measureData.decode(frame.getPayload());
                } catch (Exception e) {
                    // A single-value decode error logs only the message, unlike the outer handler,
                    // which also logs the payload in hex.
                    Log.e(EventType.NOR,peripheral.getId(),e.getMessage());
                    return Collections.emptyList();
                }
                measureDataList = Collections.singletonList(measureData);
            }
            // assign id and device info
            Stream.of(Optional.ofNullable(measureDataList).orElse(Collections.emptyList())).forEach(f -> {
                // Each item gets a fresh random UUID and the peripheral's device info, so decoding
                // the same payload twice yields different ids.
                f.setId(UUID.randomUUID().toString());
                f.setDeviceInfo(peripheral.getDeviceInfo());
            });
            return measureDataList;

        } catch (Exception e) {
            Log.e(EventType.BLE, peripheral.getId(), e.getMessage() + " for data: " + DataUtils.byte2hexString(frame.getPayload()));
            return Collections.emptyList();
        }
    }


    public static A6Command fromCommand(int command) {
        // Linear scan over all constants; with distinct values at most one matches, and an unknown
        // code such as 0x0005 returns null.
        for (A6Command a6Command : values()) {
            if (a6Command.getCommandValue() == command) {
                return a6Command;
            }
        }
        return null;
    }

    /**
     * get device id by device mac and validation code
     */
    public static String getDeviceId(byte[] validationCode, String mDeviceAddress) {
        // A6 device sn convert from device mac
        mDeviceAddress = mDeviceAddress.replace(":", "");
        // The 6-byte code and the 12-hex-digit MAC both fit in a long, so the XOR is exact; e.g.
        // MAC 00:00:00:00:00:0F with code 00 00 00 00 00 03 gives 0x0C, hex text "c", which is
        // then passed to formatWithZero with width 12.
        String validation = DataUtils.byte2hexString(validationCode);
        long validationLong = Long.parseLong(validation, 16);
        long mac = Long.parseLong(mDeviceAddress, 16);
        // xor for long
        long deviceId = mac ^ validationLong;
        String deviceValue = Long.toHexString(deviceId);
        deviceValue = DataUtils.formatWithZero(deviceValue, 12);
        return deviceValue;
    }

    /**
     * Holds one init exchange: initFromData records which settings the device offered, the caller
     * fills the time values, and toBytes rebuilds the reply with its flag byte recomputed from the
     * fields.
     */
    public static class AuthInitForA6 {

        /**
         * Flag bits of the init command:
         * BIT0: MTU
         * BIT1: SlaveLatency
         * BIT2: SupervisoryTimeOut
         * BIT3: UTC time
         * BIT4: time zone
         * BIT5: time stamp
         */
        public boolean isSettingUtc = false;
        public boolean isSettingTimeZone = false;
        public boolean isSettingTimeStamp = false;
        /**
         * utc 时间
         */
        private int utc;
        /**
         * 时区
         */
        private int timeZone;
        /**
         * 时间戳
         */
        private int year;
        private int month;
        private int day;
        private int hour;
        private int min;
        private int second;

        /**
         * 当BIT0=1时，Client 统一设置为 20
         */
        public int mtu;

        /**
         * Latency and timeout carry their own presence flags, set only through their setters when
         * initFromData finds the matching bit.
         */
        private boolean isSlaveLatency;
        private int slaveLatency;

        private boolean isSupervisoryTimeOut;
        private int supervisoryTimeOut;


        private void setSlaveLatency(int slaveLatency) {
            isSlaveLatency = true;
            this.slaveLatency = slaveLatency;
        }

        private void setSupervisoryTimeOut(int supervisoryTimeOut) {
            isSupervisoryTimeOut = true;
            this.supervisoryTimeOut = supervisoryTimeOut;
        }

        public void setUtc(int utc) {
            this.utc = utc;
            isSettingUtc = true;
        }

        public void setTimeZone(int timeZone) {
            this.timeZone = timeZone;
            isSettingTimeZone = true;
        }

        public void setTimeStamp(int year, int month, int day, int hour, int min, int second) {
            this.year = year;
            this.month = month;
            this.day = day;
            this.hour = hour;
            this.min = min;
            this.second = second;
            isSettingTimeStamp = true;
        }

        /**
         * MTU presence is inferred from a non-zero value rather than a flag, so an MTU of 0 counts
         * as absent.
         */
        public boolean isMtu() {
            return this.mtu != 0;
        }

        public static AuthInitForA6 initFromData(byte[] bytes) {
            AuthInitForA6 authInitForA6 = new AuthInitForA6();
            ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
            // Bits 0 to 2 are each followed by a 2-byte big-endian unsigned value read with
            // getChar, in bit order; bits 3 to 5 carry no value and only mark the field as wanted.
            // E.g. flag 0x39 with bytes 00 17 reads MTU 23 and marks UTC, time zone and time
            // stamp.
            int supportFlag = UnsignedBytes.toInt(byteBuffer.get());
            // set mtu value
            if (((supportFlag & 0x01) == 0x01)) {
                authInitForA6.mtu = byteBuffer.getChar();
            }

            // set slave value
            if (((supportFlag >> 1 & 0x01) == 0x01)) {
                authInitForA6.setSlaveLatency(byteBuffer.getChar());
            }

            // set OutTime value
            if (((supportFlag >> 2 & 0x01) == 0x01)) {
                authInitForA6.setSupervisoryTimeOut(byteBuffer.getChar());
            }
            // append time stamp of utc
            if (((supportFlag >> 3 & 0x01) == 0x01)) {
                authInitForA6.isSettingUtc = true;
            }
            // append time stamp of time zone
            if (((supportFlag >> 4 & 0x01) == 0x01)) {
                authInitForA6.isSettingTimeZone = true;
            }
            // append time stamp
            if (((supportFlag >> 5 & 0x01) == 0x01)) {
                authInitForA6.isSettingTimeStamp = true;
            }
            byteBuffer.clear();
            return authInitForA6;
        }

        public byte[] toBytes() {
            // The reply starts with the DEVICE_A6_RESPONSE_INIT value 0x0a converted by to2Bytes,
            // and is assembled as hex text that is decoded to bytes at the end.
            String command = DataUtils.byte2hexString(DataUtils.to2Bytes((short) DEVICE_A6_RESPONSE_INIT.getCommandValue()));
            StringBuilder builder = new StringBuilder();
            builder.append(command);
            // The flag byte is rebuilt from the current fields, not copied from the request; e.g.
            // MTU 20 plus UTC gives 0x01 | 0x08 = 0x09, written as "09".
            int supportFlag = 0;
            if (isMtu()) {
                supportFlag = supportFlag | 0x01;
            }
            if (isSlaveLatency) {
                supportFlag = supportFlag | 0x02;
            }
            if (isSupervisoryTimeOut) {
                supportFlag = supportFlag | 0x04;
            }
            if (isSettingUtc) {
                supportFlag = supportFlag | 0x08;
            }
            if (isSettingTimeZone) {
                // time zone
                supportFlag = supportFlag | 0x10;
            }
            if (isSettingTimeStamp) {
                // time stamp
                supportFlag = supportFlag | 0x20;
            }
            // Values follow in the same bit order as the flag bits.
            builder.append(DataUtils.formatWithZero(Integer.toHexString(supportFlag & 0xFF), 2));
            // if have add MTU
            if (isMtu()) {
                // MTU is formatted to two hex digits, so 20 becomes "14", one byte; latency and
                // timeout below keep only their low byte.
                builder.append(DataUtils.formatWithZero(Integer.toHexString(mtu), 2));
            }
            if (isSlaveLatency) {
                builder.append(DataUtils.formatWithZero(Integer.toHexString(slaveLatency & 0xFF), 2));
            }
            if (isSupervisoryTimeOut) {
                builder.append(DataUtils.formatWithZero(Integer.toHexString(supervisoryTimeOut & 0xFF), 2));
            }
            if (isSettingUtc) {
                // UTC is written as the two bytes that to2Bytes returns for the int value.
                byte[] utcArray = DataUtils.to2Bytes(utc);
                builder.append(DataUtils.byte2hexString(utcArray));
            }
            if (isSettingTimeZone) {
                builder.append(DataUtils.formatWithZero(Integer.toHexString(timeZone), 2));
            }
            if (isSettingTimeStamp) {
                // The time stamp is 7 bytes: the year through to2Bytes of its short, then month,
                // day, hour, minute and second as one byte each; e.g. month 12 is 0x0C.
                byte[] timeStamp = new byte[7];
                int offset = 0;
                byte[] yearByte = DataUtils.to2Bytes((short) year);
                System.arraycopy(yearByte, 0, timeStamp, offset, yearByte.length);
                offset = offset + yearByte.length;
                timeStamp[offset] = (byte) (month & 0xFF);
                offset++;
                timeStamp[offset] = (byte) (day & 0xFF);
                offset++;
                timeStamp[offset] = (byte) (hour & 0xFF);
                offset++;
                timeStamp[offset] = (byte) (min & 0xFF);
                offset++;
                timeStamp[offset] = (byte) (second & 0xFF);
                builder.append(DataUtils.byte2hexString(timeStamp));

            }
            // The assembled hex text is decoded into the byte array used as the frame payload.
            return DataUtils.decodeHex(builder.toString().toCharArray());
        }
    }
}
