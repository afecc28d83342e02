/*
 * Compares the random number the app stored in the device context under "random" with the one the
 * pedometer sent. If either value is empty, it disconnects and reports an illegal-number bind
 * state. A case-insensitive mismatch reports the mismatch and goes back to RANDOM_NUMBER with the
 * same frame. A match sends the user's number back to the pedometer on the A5 write
 * characteristic.
 */
package com.calrovia.android.ble.core.workflow;

import android.text.TextUtils;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ServiceUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@Process(Workflow.RANDOM_CHECK)
public class RandomCheckProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException {
        String userRandom = (String) bleDevice.getContext().get("random");
        if (TextUtils.isEmpty(userRandom)) {
            bleDevice.disconnect();
            bleDevice.getBindReceiver().onReceiveBindState(BindState.ILLEGAL_USER_RANDOM_NUMBER);
            return;
        }
        String deviceRandom = bleDevice.getDeviceInfo().getRandomNumber();
        if (TextUtils.isEmpty(deviceRandom)) {
            bleDevice.disconnect();
            bleDevice.getBindReceiver().onReceiveBindState(BindState.ILLEGAL_DEVICE_RANDOM_NUMBER);
            return;
        }

        // 不匹配，则重新请求应用层，并将发送上个同步请求，重新处理
        if (!deviceRandom.equalsIgnoreCase(userRandom)) {
            bleDevice.getBindReceiver().onReceiveBindState(BindState.RANDOM_NUMBER_MISS_MATCH);
            // 进入随机数接收流程 等待应用层处理
             bleDevice.process(Workflow.RANDOM_NUMBER, frame);
            return;
        }
        // 发送随机数一致
        byte[] randomData = userRandom.getBytes();
        // 打包数据进行发送
        byte[] packet = ByteBuffer.allocate(4 + randomData.length).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0xAA).put((byte) 0x01).put((byte) Command.PEDOMETER_PAIRING_RANDOM.getCommndValue()).put((byte) 0x00).put(randomData).array();
        final byte[] data = bleDevice.getSerializer(ServiceUuid.PEDOMETER_SERVICE_UUID_A5).serializer("8000", packet);
        // The bind receiver is notified before the packet is written.
        bleDevice.getBindReceiver().onReceiveRandomNumberRequest();
        bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(), data, false, false);
    }
}
