/*
 * Replies to an A5 login request. It flags that a login packet arrived and builds a short reply
 * whose form depends on whether the device is in bind mode. It serializes the reply with the
 * request's packet serial number and writes it to the A5 write characteristic 500 ms later on an
 * RxJava timer.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ServiceUuid;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.DateUtils;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.TimeUnit;

@Process(Workflow.A5_LOGIN_REQUEST)
public class A5LoginProcessor extends IProcessor {

    @Override
    public void doWorkflow(BleDevice bleDevice, Frame data) throws IllegalStateException {
        bleDevice.setReceivedLoginPackage(true);
        byte[] userData;
        // In bind mode the reply is the version plus the value 3 in 3 bytes, so the version must
        // be at most 2 bytes. Otherwise the 9-byte reply carries 0x01, the UTC bytes, a time-zone
        // byte and the value 2.
        if (bleDevice.isBindProcess()) {
            userData = ByteBuffer.allocate(3).order(ByteOrder.BIG_ENDIAN)
                    .put(DataUtils.hexStringToBytes(data.getCommandVersion()))
                    .put((byte) 3)
                    .array();
        } else {
            userData = ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN)
                    .put(DataUtils.hexStringToBytes(data.getCommandVersion()))
                    .put((byte) 0x01)
                    .put(DateUtils.getUtcBytes())
                    .put(DateUtils.getTimeZone())//一个时区长度字节
                    .put((byte) 2)
                    .array();
        }
        byte[] bytes = bleDevice.getSerializer(ServiceUuid.PEDOMETER_SERVICE_UUID_A5).serializer(data.getPacketSerialNumber(), userData);
        Observable.timer(500, TimeUnit.MILLISECONDS).subscribe(t -> bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(), bytes, false, false));

    }
}
