/*
 * Reacts to a received acknowledgement by calling doNextWrite(true) on the device's GATT
 * attributes; the frame itself is ignored.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.Frame;

@Process(Workflow.RECEIVE_ACK_REQUEST)
public class AckProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame data) throws IllegalStateException {
        bleDevice.getBluetoothGattAttributes().doNextWrite(true);
    }
}
