/*
 * Answers an A5 pedometer's bind result with two frames, each a big-endian payload wrapped by the
 * device's A5 serializer using the incoming frame's packet serial number and written to the A5
 * write characteristic. The pairing confirm goes out 500 ms after the call on an RxJava timer, and
 * a control-status frame 200 ms after that, so doWorkflow returns before anything is written.
 * Between the two writes the device leaves bind mode, its id is recorded as bonded and the bind
 * receiver is told BIND_SUCCESS.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ServiceUuid;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

@Process(Workflow.A5_BIND_RESULT)
public class A5BindResultProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame data) throws IllegalStateException {
        Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(t -> {
            // The 18 bytes hold 11 fixed ones (command, a zero byte, the value 2 and two 4-byte
            // floats), so the version, UTC and time-zone bytes may total at most 7. More throws
            // BufferOverflowException; fewer leave zero bytes at the end, because array() returns
            // the whole buffer.
            byte[] sendData = ByteBuffer.allocate(18)
                    .order(ByteOrder.BIG_ENDIAN)
                    .put(DataUtils.hexStringToBytes(data.getCommandVersion()))
                    .put((byte) Command.PEDOMETER_PAIRING_CONFIRM.getCommndValue())
                    .put((byte) 0)
                    .put(DateUtils.getUtcBytes())
                    .put(DateUtils.getTimeZone())
                    .put((byte) 2)
                    .putFloat(75)
                    .putFloat(1.8f)
                    .array();
            byte[] value = bleDevice.getSerializer(ServiceUuid.PEDOMETER_SERVICE_UUID_A5)
                    .serializer(data.getPacketSerialNumber(), sendData);
            bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(), value, false, false);
            // Bind state changes only after the confirm write has been issued, inside the delayed
            // callback.
            bleDevice.setBindProcess(false);
            BleDeviceManager.getDefaultManager().addBondedMac(bleDevice.getId());
            bleDevice.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
            //设置状态与步数
            Observable.timer(200, TimeUnit.MILLISECONDS).subscribe(_t -> {
                // Eight bytes: the version, one command byte, a 4-byte zero and a zero byte, so
                // the version may take at most 2 bytes.
                byte[] stateData = ByteBuffer.allocate(8).order(ByteOrder.BIG_ENDIAN)
                        .put(DataUtils.hexStringToBytes(data.getCommandVersion()))
                        .put((byte) Command.PUSH_CONTROL_STATUS.getCommndValue())
                        .putInt(0)
                        .put((byte) 0).array();
                byte[] _value = bleDevice.getSerializer(ServiceUuid.PEDOMETER_SERVICE_UUID_A5).serializer(data.getPacketSerialNumber(), stateData);
                bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(), _value, false, false);
            });
        });
    }
}
