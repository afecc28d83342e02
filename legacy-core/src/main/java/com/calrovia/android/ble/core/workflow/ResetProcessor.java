/*
 * Sends a reset control packet to the pedometer 200 ms after the RESET workflow is triggered,
 * serialized for the A5 service and written on the A5 write characteristic; the frame argument is
 * not read.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ServiceUuid;
import com.calrovia.android.ble.core.utils.DataUtils;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

@Process(Workflow.RESET)
public class ResetProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException {
        // 重置命令
        Observable.timer(200, TimeUnit.MILLISECONDS)
                .subscribe(aLong -> bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(),
                                bleDevice.getSerializer(ServiceUuid.PEDOMETER_SERVICE_UUID_A5).serializer("8000",
                                        ByteBuffer.allocate(8)
                                                .order(ByteOrder.BIG_ENDIAN)
                                                .put(DataUtils.hexStringToBytes("AA01"))
                                                .put((byte) Command.PUSH_CONTROL_STATUS.getCommndValue())
                                                .putInt(0x0000).put((byte) 0x01).array()),
                        false, false));

    }
}
