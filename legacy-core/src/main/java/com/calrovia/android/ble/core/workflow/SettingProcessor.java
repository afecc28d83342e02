/*
 * Completes a settings exchange: acks any non-null frame that is not an A5Frame on the A6 ack
 * characteristic, then counts down the device's settings latch once so a thread waiting on it can
 * continue.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.A5Frame;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ServiceUuid;

@Process(Workflow.COMMON_SETTINGS)
public class SettingProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException {
         if (frame != null && !(frame instanceof A5Frame)) {
              bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_ACK_UUID.getUuid(), bleDevice.getSerializer(ServiceUuid.DEVICE_SERVICE_UUID_A6).makeAck(true), true, false);
        }
        // With no latch set, the call only sends the ack, if the frame qualifies.
        if (bleDevice.getSettingCountDownLatch() != null) {
            bleDevice.getSettingCountDownLatch().countDown();
        }
    }
}
