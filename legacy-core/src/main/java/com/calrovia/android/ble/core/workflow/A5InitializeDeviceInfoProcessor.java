/*
 * Sends the A5 pedometer its device-info frame at once, with no timer. It marks the device
 * connected, builds a 30-byte big-endian payload from the command version, the device-info
 * command, UTC bytes, two floats, the step target and several single-byte settings, then
 * serializes it with the frame's packet serial number and writes it to the A5 write
 * characteristic.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ServiceUuid;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 初始化设备信息
 * <p>
 * 1、 用户信息
 * 2、 目标步数
 * 3、 配置信息
 */

@Process(Workflow.A5_INITIALIZE_DEVICE_INFO)
public class A5InitializeDeviceInfoProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame data) throws IllegalStateException {
        // After the version and UTC bytes come 24 fixed bytes, so those two parts may take 6 bytes
        // together. More throws BufferOverflowException, and fewer leave trailing zero bytes.
        byte[] sendData = ByteBuffer.allocate(30)
                .order(ByteOrder.BIG_ENDIAN)
                .put(DataUtils.hexStringToBytes(data.getCommandVersion()))
                .put(((byte) Command.PEDOMETER_DEVIE_INFO.getCommndValue()))
                .put(DateUtils.getUtcBytes())
                .putFloat(75)
                .putFloat(1.8f)
                .put((byte) 0x01)
                .putInt(7000)//目标步数
                .putInt(0)
                .put((byte) 0)//当前记步状态
                .put((byte) 1)//计步算法
                .put((byte) 8)//提醒时间
                .put((byte) 0)
                .put((byte) 22)
                .put((byte) 0)
                .array();
        // The status is updated before serialization and the write, so it changes even if either
        // of them throws.
        bleDevice.updateConnectStatus(ConnectionState.CONNECTED);
        byte[] value = bleDevice.getSerializer(ServiceUuid.PEDOMETER_SERVICE_UUID_A5)
                .serializer(data.getPacketSerialNumber(), sendData);
        bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(), value, false, false);
    }
}
