/*
 * Handles a device's login request on the A6 protocol: it marks the login as received, then after
 * a 500 ms delay derives the device ID from the frame's verification code and the MAC, sends an
 * ack, and sends an auth notice 200 ms later. During a bind the auth notice is followed by a
 * pairing notice. Outside a bind, a blood-pressure device instead gets a time sync and, 200 ms
 * after that, the START_MEASURE_DATA workflow with the same frame. The delays are RxJava timers,
 * so every write after the first flag runs on the timer's scheduler thread, not the caller's.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ISerializer;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

/**
 * 设备发起登录请求处理器
 */
@Process(Workflow.RECEIVE_LOGIN_REQUEST)
public class LoginProcessor extends IProcessor {

    @Override
    public void doWorkflow(final BleDevice bleDevice, final Frame frame) {
        // Set synchronously, before any delay, so the flag is already visible when doWorkflow
        // returns.
        bleDevice.setReceivedLoginPackage(true);
        // 延迟500ms 发送登录信息
        Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(aLong -> {
            // Hex characters 4 to 15 of the payload, which is 12 hex digits or 6 bytes, the same
            // width as a MAC without colons.
            final String verificationCode = frame.getData().substring(4, 16);
            final String deviceId = getDeviceId(verificationCode, bleDevice.getId());
            // 更新设备深度ID
            bleDevice.getDeviceInfo().setDeviceId(deviceId);
            // The device ID is already stored when a missing serializer ends the flow here, so in
            // that case no ack or auth notice is sent.
            final ISerializer serializer = bleDevice.getSerializer(bleDevice.getDeviceInfo().getProtocolService());
            if (serializer == null) {
                return;
            }
            bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_ACK_UUID.getUuid(), serializer.makeAck(true), true, false);
            // The auth payload is built as one hex string (the command, "01", the 12-digit
            // verification code, the pairing flag and the account flag) and converted to bytes
            // once.
            final String command = DataUtils.byte2hexString(DataUtils.to4Bytes((short) Command.DEVICE_A6_AUTH.getCommndValue()));
            final StringBuffer sb = new StringBuffer();
            sb.append(command);
            sb.append("01");
            sb.append(verificationCode);
            sb.append(bleDevice.isBindProcess() ? "01" : "00");  // 非绑定流程则不需要配对提示
            sb.append("02"); // 账户验证通过
            final byte[] bytes = DataUtils.hexStringToBytes(sb.toString());
            final byte[] authNotice = serializer.serializer(null, bytes);
            // A second 200 ms delay separates the ack write from the auth notice.
            Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long aLong) throws Exception {
                    bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_DATA_UUID.getUuid(), authNotice, false, false);

                    // 绑定流程，则发送配对通知
                    if (bleDevice.isBindProcess()) {
                        // User number 1 with the PAIRING_SUCCESS confirmation code.
                        final byte[] data = PairedConfirmState.PAIRING_SUCCESS.getBindNotice(1);
                        final byte[] pairingNotice = serializer.serializer(null, data);
                        bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_DATA_UUID.getUuid(), pairingNotice, false, true);
                    } else if (bleDevice.getDeviceInfo().getDeviceType() == DeviceType.BloodPressure) {
                        // Built now but written after another 200 ms; a device that is neither in
                        // a bind nor a blood-pressure type gets nothing after the auth notice.
                        final byte[] utc = serializer.serializer(null, getUtcCommand());
                        // 延迟200ms 同步系统时间
                        Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                            @Override
                            public void accept(Long aLong) throws Exception {
                                bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_DATA_UUID.getUuid(), utc, false, false);
                                // 延迟200ms 请求测量信息
                                Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
                                    @Override
                                    public void accept(Long aLong) throws Exception {
                                        // Re-dispatches through the device, passing the original
                                        // login frame on.
                                        bleDevice.process(Workflow.START_MEASURE_DATA, frame);
                                    }
                                });
                            }
                        });
                    }
                }
            });
        });
    }

    /**
     * 计算出设备ID
     *
     * @param verificationCode
     * @param mac
     * @return
     */
    private String getDeviceId(String verificationCode, String mac) {
        // Colons must be removed or parseLong throws NumberFormatException; 12 hex digits fit in
        // 48 bits, well inside a long. Example: mac "00:00:00:00:00:0F" with code "000000000001"
        // gives 0xF XOR 0x1 = 0xE, which toHexString renders as "e" with no leading zeros, and
        // formatWithZero is then applied with width 12.
        mac = mac.replace(":", "");
        long macValue = Long.parseLong(mac, 16);
        long code = Long.parseLong(verificationCode, 16);
        long deviceID = macValue ^ code;
        String deviceValue = Long.toHexString(deviceID);
        deviceValue = DataUtils.formatWithZero(deviceValue, 12);
        return deviceValue;
    }

    /**
     * 配对确认状态
     */
    enum PairedConfirmState {
        /**
         * Each constant's number is the confirmation code that getBindNotice appends after the
         * user number.
         */
        PAIRING_SUCCESS(1),    // 配对成功
        PAIRING_FAIL(2),       // 配对失败
        UNREGISTERED(3),       // 未注册
        ILLEGAL(4),            // 非法
        OTHER(0xFF);            //  其他原因

        private int command;

        /**
         * 配对确认码
         *
         * @param command
         */
        PairedConfirmState(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }

        /**
         * 获取配对通知指令
         *
         * @param userNumber
         * @return
         */
        public byte[] getBindNotice(int userNumber) {
            // The payload is the command in hex, then the user number and this state's code, each
            // turned into a decimal string and passed through formatWithZero with width 2, then
            // decoded from hex into bytes.
            final String command = DataUtils.byte2hexString(DataUtils.to4Bytes((short) Command.DEVICE_A6_BIND_NOTICE.getCommndValue()));
            final StringBuffer sb = new StringBuffer();
            sb.append(command);
            sb.append(DataUtils.formatWithZero(userNumber + "", 2));  // 当前用户 ID
            sb.append(DataUtils.formatWithZero(getCommand() + "", 2)); // 配置确认码
            final byte[] bytes = DataUtils.decodeHex(sb.toString().toCharArray());
            return bytes;
        }
    }

    /**
     * 获取系统时间指令
     *
     * @return
     */
    public static byte[] getUtcCommand() {
        // Returns 5 bytes: the 0x02 marker followed by the first four bytes of
        // DateUtils.getUTCbytes(), which must therefore return at least four bytes.
        byte[] utcValue = DateUtils.getUTCbytes();
        byte command = 0x02;
        byte[] utcCommand = new byte[5];
        utcCommand[0] = command;
        utcCommand[1] = utcValue[0];
        utcCommand[2] = utcValue[1];
        utcCommand[3] = utcValue[2];
        utcCommand[4] = utcValue[3];
        return utcCommand;
    }
}
