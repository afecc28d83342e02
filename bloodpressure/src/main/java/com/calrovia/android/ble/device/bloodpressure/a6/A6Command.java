package com.calrovia.android.ble.device.bloodpressure.a6;

import android.annotation.SuppressLint;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;
import com.calrovia.android.ble.core.util.HttpsUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.fatscale.a6.A6Command.AuthInitForA6;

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
 * Each constant carries its 16-bit command value. Constants that override getAction handle a
 * received frame or send a reply, and nextCommand picks the step that follows: for the
 * blood-pressure monitor, auth, then UTC, then the bind notice while binding or the readings.
 */
public enum A6Command implements MeasureCommand<A6Peripheral, A6TLFrame> {

    ACK_COMMAND(0x00),
    DEVICE_REGISTE_DEVICE_ID(0x01) {
        @Override
        public DataAction getAction() {
            return (frame, a6Peripheral) ->
                    Observable.create((ObservableEmitter<String> e) -> {
                        HttpsURLConnection connection = HttpsUtils.createPostConnection("https://api.example/device-rest/api/device/apply/v1.0/applyDeviceIdForBTSDK");
                        try {
                            JSONObject object = new JSONObject();
                            object.put("model", a6Peripheral.getDeviceInfo().getDeviceName());
                            object.put("mac", a6Peripheral.getId().replace(":", ""));
                            object.put("hardwareVersion", a6Peripheral.getDeviceInfo().getHardwareVersion());
                            object.put("softwareVersion", a6Peripheral.getDeviceInfo().getSoftwareVersion());
                            HttpsUtils.setRequestBody(connection, object);
                            int responseCode = connection.getResponseCode();
                            String deviceId = null;
                            if (responseCode != 200) {
                                Log.e(EventType.NET, a6Peripheral.getId(), "Could not retrieve response code from HttpUrlConnection." + responseCode);
                                // register failed  ，need mac to do device id for app layer
                                deviceId = a6Peripheral.getId().replace(":", "");
                            } else {
                                String json = HttpsUtils.getResponseBody(connection);
                                Log.i(EventType.NET, a6Peripheral.getId(), "register result:" + json);
                                JSONObject jsonObject = new JSONObject(json);
                                JSONObject data = jsonObject.optJSONObject("data");
                                if (data != null) {
                                    deviceId = data.optString("deviceId");
                                }
                            }
                            // A null id (a 200 response without "data") makes RxJava's emitter signal
                            // a NullPointerException. Any exception thrown above, such as an IO or
                            // JSON error, also goes to the error handler below: the peripheral
                            // disconnects and WRITE_DEVICE_ID_FAILED is reported.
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
                                // The 9 bytes are a 2-byte command, a 6-byte id and a trailing
                                // 0x01. An id longer than 6 bytes overflows the buffer. The
                                // resulting exception is also routed to the error handler.
                                byte[] array = ByteBuffer.allocate(9)
                                        .put(new byte[]{0x00, 0x01}) // command 0x0001
                                        .put(deviceIdByte)
                                        .put((byte) 0x01)
                                        .array();
                                // The id is stored before the frame is written, so it is kept even
                                // if the write does not reach the device.
                                a6Peripheral.getDeviceInfo().setDeviceId(deviceId);
                                A6TLFrame a6TLFrame = new A6TLFrame();
                                a6TLFrame.setPayload(array);
                                a6TLFrame.setCommand(A6Command.DEVICE_REGISTE_DEVICE_ID);
                                a6TLFrame.setAckFrame(false);
                                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
                            }, throwable ->  {
                                // on failure disconnect and report the bind failure
                                a6Peripheral.disconnect();
                                // The bind state is delivered on the Android main thread. The
                                // emitter never completes.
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
                // The status becomes 1 whatever the payload contains. The payload is only logged.
                a6Peripheral.getDeviceInfo().setRegisterStatus(1);
                Log.i(EventType.BLE, a6Peripheral.getId(), "register result : " + DataUtils.byte2hex(frame.getPayload()));
            };
        }
    },
    DEVICE_A6_BIND_NOTICE(0x03) {
        @Override
        @SuppressLint("CheckResult")
        public DataAction getAction() {
            // The reply goes out 200 ms after the notice. Its payload is 00 03 01 01.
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
        public DataAction getAction() {
            return (frame, a6Peripheral) -> {
                // The binding flag is cleared before the bind success callback runs.
                a6Peripheral.setBinding(false);
                // save mac address to bonded list
                BleDeviceManager.getDefaultManager().addBondedMac(a6Peripheral.getId());
                a6Peripheral.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            return GET_BP_MEASURE_DATA;
        }
    },

    DEVICE_A6_RECEIVER_AUTH(0x07) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {
                // The payload needs at least 7 bytes: a 6-byte validation code, then one user
                // number read unsigned as 0 to 255.
                ByteBuffer bf = ByteBuffer.wrap(frame.getPayload()).order(ByteOrder.BIG_ENDIAN);
                byte[] validationCode = new byte[6];
                bf.get(validationCode);
                String deviceId = com.calrovia.android.ble.device.fatscale.a6.A6Command.getDeviceId(validationCode, a6Peripheral.getId());
                int bpUserNo = UnsignedBytes.toInt(bf.get());
                a6Peripheral.setBpSyncUserNo(bpUserNo);
                a6Peripheral.getDeviceInfo().setDeviceId(deviceId);
                // DEVICE_A6_AUTH, the next step, sends this stored code back.
                a6Peripheral.setValidationCode(validationCode);
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            return DEVICE_A6_AUTH;
        }
    },

    DEVICE_A6_AUTH(0x08) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {

                // The 11 bytes are a 2-byte command, 0x01, the 6-byte validation code, the binding
                // flag and 0x02. The code must be exactly 6 bytes to fill the buffer.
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
            // The monitor's time is written next, while binding or not.
            return BP_WRITE_UTC;
        }
    },

    DEVICE_A6_RECEIVER_INIT(0x09) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, p) -> {
                try {
                    // Any exception is only logged. The peripheral's previous AuthInitForA6 is
                    // then kept, and DEVICE_A6_RESPONSE_INIT sends whatever it holds.
                    AuthInitForA6 authInitForA6 = AuthInitForA6.initFromData(frame.getPayload());
                    if (authInitForA6.isMtu()) {
                        // Whatever MTU the device reports, the reply always carries 20.
                        authInitForA6.mtu = 20;
                    }
                    if (authInitForA6.isSettingUtc) {
                        // Seconds since the Unix epoch, truncated to int.
                        authInitForA6.setUtc((int) (System.currentTimeMillis() / 1000));
                    }
                    if (authInitForA6.isSettingTimeZone) {
                        String timezoneHexStr = DateUtils.getTimezoneCode(DateUtils.getCurrentTimezoneOffset());
                        // The time zone code comes back as a hex string and is parsed base 16.
                        authInitForA6.setTimeZone(Integer.parseInt(timezoneHexStr, 16));
                    }
                    if (authInitForA6.isSettingTimeStamp) {
                        authInitForA6.setTimeStamp(DateUtils.getCurrentYear(), DateUtils.getCurrentMonth(), DateUtils.getCurrentDay(), DateUtils.getCurrentHour(), DateUtils.getCurrentMin(), DateUtils.getCurrentSecond());
                    }
                    p.setAuthInitForA6(authInitForA6);
                } catch (Exception e) {
                    Log.e(EventType.NOR, p.getId(), Optional.ofNullable(e.getMessage()).orElse(""));
                }
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            return DEVICE_A6_RESPONSE_INIT;
        }
    },

    DEVICE_A6_RESPONSE_INIT(0x0a) {
        @Override
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {
                A6TLFrame a6TLFrame = new A6TLFrame();
                a6TLFrame.setCommand(DEVICE_A6_RESPONSE_INIT);
                a6TLFrame.setPayload(a6Peripheral.getAuthInitForA6().toBytes());
                a6TLFrame.setAckFrame(false);
                a6Peripheral.getlLayer().writeValue(a6TLFrame, null);
            };
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // if is binding don't send command for second step
            return t.isBinding() ? null : GET_BP_MEASURE_DATA;
        }
    },

    DEVICE_A6_BP_SETTING_CALLBACK(0x1100) {
        @Override
        public DataAction getAction() {
            return (frame, a6Peripheral) -> Log.i(EventType.NOR, a6Peripheral.getId(), "receive setting callback do next step");
        }

        @Override
        public MeasureCommand nextCommand(A6Peripheral t) {
            // Binding continues with the bind notice. A normal connection goes on to fetch blood
            // pressure data.
            return t.isBinding() ? DEVICE_A6_BIND_NOTICE : GET_BP_MEASURE_DATA;
        }
    },

    GET_BP_MEASURE_DATA(0x4901) {
        @Override
        @SuppressLint("CheckResult")
        public DataAction<A6Peripheral> getAction() {
            return (frame, a6Peripheral) -> {
                // next get blood pressure data
                a6Peripheral.updateConnectStatus(ConnectionState.CONNECTED);
                // The user number is the one received in DEVICE_A6_RECEIVER_AUTH. It is cast to
                // one byte.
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
            return (frame, a6Peripheral) -> Observable.timer(200L, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                // UTC time
                byte[] timeBytes = DateUtils.getUTCbytes();
                byte[] frameHeader = new byte[]{0x11, 0x02};
                // The 7 bytes are the 2-byte command, 0x01, and the first 4 bytes of the UTC time.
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
     * Constants that do not override these defaults have no wait command, no next command and no
     * action.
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
        try {
            // Returns an empty list when the factory has no type for this command or the decode
            // fails. Each returned item gets a fresh random UUID and this
            // peripheral's device info.
            AbstractMeasureData measureData = MeasureDataFactory.getInstance().create(this);
            // can not find match data
            if (measureData == null) {
                return Collections.emptyList();
            }
            List<AbstractMeasureData> measureDataList;
            try {
                measureData.decode(frame.getPayload());
            } catch (Exception e) {
                Log.e(EventType.NOR,peripheral.getId(),e.getMessage());
                return Collections.emptyList();
            }
            measureDataList = Collections.singletonList(measureData);
            // assign id and device info
            Stream.of(Optional.ofNullable(measureDataList).orElse(Collections.emptyList())).forEach(f -> {
                f.setId(UUID.randomUUID().toString());
                f.setDeviceInfo(peripheral.getDeviceInfo());
            });
            return measureDataList;

        } catch (Exception e) {
            Log.e(EventType.BLE, peripheral.getId(), e.getMessage() + " for data: " + DataUtils.byte2hexString(frame.getPayload()));
            return Collections.emptyList();
        }
    }


    /**
     * Linear search over all constants. Returns null for an unknown value. Command values are
     * unique, so at most one constant matches.
     */
    public static A6Command fromCommand(int command) {
        for (A6Command a6Command : values()) {
            if (a6Command.getCommandValue() == command) {
                return a6Command;
            }
        }
        return null;
    }
}
