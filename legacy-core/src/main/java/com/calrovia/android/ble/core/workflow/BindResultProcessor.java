/*
 * Completes a bind. For an A6 bind-result frame it first writes a positive ack to the A6 ack
 * characteristic. For any frame it then leaves bind mode, records the device id as bonded, reports
 * BIND_SUCCESS and hands the same frame to the START_MEASURE_DATA workflow.
 */
package com.calrovia.android.ble.core.workflow;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.serializer.ServiceUuid;
import com.calrovia.android.ble.core.utils.Log;

@Process(Workflow.RECEIVE_BIND_RESULT)
public class BindResultProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException {
        if (frame.getPacketCommand() == Command.DEVICE_A6_BIND_RESULT.getCommndValue()) {
            byte[] ackValue = bleDevice.getSerializer(ServiceUuid.DEVICE_SERVICE_UUID_A6).makeAck(true);
            bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_ACK_UUID.getUuid(), ackValue, true, false);
        }
        bleDevice.setBindProcess(false);
        BleDeviceManager.getDefaultManager().addBondedMac(bleDevice.getId());
        bleDevice.getBindReceiver().onReceiveBindState(BindState.BIND_SUCCESS);
        // An exception from the measurement workflow is only logged, with the text NPE when it has
        // no message, so bind success has already been reported and the caller sees no error.
        try {
            bleDevice.process(Workflow.START_MEASURE_DATA, frame);
        } catch (Exception e) {
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
    }
}
