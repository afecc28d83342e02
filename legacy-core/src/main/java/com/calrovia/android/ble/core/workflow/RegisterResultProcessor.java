/*
 * Acks a register-result frame on the A6 ack characteristic when its packet command matches, then
 * parses the frame data as an integer result and only logs it.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Log;

@Process(Workflow.RECEIVE_REGISTER_RESULT)
public class RegisterResultProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) {
        // Frames with any other packet command still reach the parsing and logging below, just
        // without the ack.
        final short packetCommand = frame.getPacketCommand();
        if (packetCommand == Command.DEVICE_REGISTE_RESULT.getCommndValue()
                ) {
            bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_ACK_UUID.getUuid(), bleDevice.getSerializer(bleDevice.getDeviceInfo().getProtocolService()).makeAck(true), true, false);
        }
        // The data is passed through formatWithZero with width 8, the hex width of a four-byte
        // int, before DataUtils.toInt reads it.
        String content = DataUtils.formatWithZero(frame.getData(), 8);
        int registerResult = DataUtils.toInt(DataUtils.hexStringToBytes(content));
        Log.i("register result : " + registerResult);
    }
}
