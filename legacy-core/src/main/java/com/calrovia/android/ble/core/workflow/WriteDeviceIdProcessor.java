/*
 * Writes the device ID that the app placed in the device context under "deviceId" as an A6
 * register packet carrying the NORMAL_UNREGISTER state byte, and records the same ID on the device
 * info before sending.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Frame;

@Process(Workflow.WRITE_DEVICE_ID)
public class WriteDeviceIdProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException {
        String deviceId = (String) bleDevice.getContext().get("deviceId");
        // A missing "deviceId" entry makes toBytes throw NullPointerException at replaceAll,
        // before anything is stored or written.
        final byte[] data = RequestDeviceIdProcessor.DeviceRegisterState.NORMAL_UNREGISTER.toBytes(deviceId);
        bleDevice.getDeviceInfo().setDeviceId(deviceId);
        bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_DATA_UUID.getUuid(),
                bleDevice.getSerializer(bleDevice.getDeviceInfo().getProtocolService()).serializer(null, data), false, false);
    }
}
