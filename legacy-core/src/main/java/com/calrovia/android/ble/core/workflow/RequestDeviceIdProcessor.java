/*
 * Decides how an A6 device gets its device ID during registration. When registration is needed and
 * no ID is known, the bind receiver is asked for one; with no receiver, the MAC is written
 * directly. A known ID is written at once. The nested DeviceRegisterState builds the register
 * payload that WriteDeviceIdProcessor sends.
 */
package com.calrovia.android.ble.core.workflow;

import android.text.TextUtils;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ProtocolType;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Log;

/**
 * 请求设备ID流程
 */
@Process(Workflow.REQUEST_DEVICE_ID)
public class RequestDeviceIdProcessor extends IProcessor {
    @Override
    public void doWorkflow(final BleDevice bleDevice, final Frame frame) {
        // 如果是A6设备，且本地保存registerStatus状态为 已注册的，则跳过注册过程
        if (bleDevice.getDeviceInfo().getProtocolType() == ProtocolType.A6 && bleDevice.getDeviceInfo().getRegisterStatus() != 1) {
            if (TextUtils.isEmpty(bleDevice.getDeviceInfo().getDeviceId())) {
                if (bleDevice.getBindReceiver() != null) {
                    // This path writes nothing now; the ID has to come back later from the
                    // application.
                    bleDevice.getBindReceiver().onReceiveDeviceIdRequest();
                } else {
                    bleDevice.writeDeviceId(bleDevice.getDeviceInfo().getMac());
                }
            } else {
                bleDevice.writeDeviceId(bleDevice.getDeviceInfo().getDeviceId());
            }
        } else {
            Log.i("ALREADY REGISTED, SKIP");
        }
    }

    /**
     * 注册状态
     */
    enum DeviceRegisterState {
        UNKNOWN(0),
        NORMAL_UNREGISTER(1),   // 正常未注册，可以注册
        REGISTER(2),            // 已经注册
        ILLEGAL(3),             // 非法注册（设备被其他用户主机占用）
        OTHER(0xFF);            // 未定义

        private int command;

        DeviceRegisterState(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }

        /**
         * 获取应用层信息
         *
         * @return
         */
        public byte[] toBytes(String deviceId) {
            final byte[] commandData = DataUtils.to4Bytes((short) Command.DEVICE_REGISTE_DEVIEC_ID.getCommndValue());
            // Colons are stripped so a MAC-style ID such as "01:02:03:04:05:06" decodes to 6
            // bytes.
            final byte[] deviceIdByte = DataUtils.hexStringToBytes(deviceId.replaceAll(":", ""));
            // Size is command bytes + ID bytes + 1 state byte; with the six-byte ID above that is
            // commandData.length + 7.
            final byte[] data = new byte[commandData.length + deviceIdByte.length + 1];
            int index = 0;
            System.arraycopy(commandData, 0, data, index, commandData.length);
            index += commandData.length;
            System.arraycopy(deviceIdByte, 0, data, index, deviceIdByte.length);
            index += deviceIdByte.length;
            // The state code is cast to a byte, so OTHER's 0xFF is stored as the single byte 0xFF.
            data[index] = (byte) getCommand();
            return data;
        }
    }
}
