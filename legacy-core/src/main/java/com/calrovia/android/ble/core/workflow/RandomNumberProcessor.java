/*
 * Stores a pedometer's random number: skips the first six hex characters of the frame data and
 * decodes the rest as ASCII. It saves the result on the device info together with the frame and
 * notifies the bind receiver if one is set. RandomCheckProcessor later compares this value with
 * the app's.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Log;

/**
 * 计步器发送随机数处理器
 */
@Process(Workflow.RANDOM_NUMBER)
public class RandomNumberProcessor extends IProcessor {
    @Override
    public void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException {
        // substring(6) throws StringIndexOutOfBoundsException if the data is shorter than six
        // characters.
        byte[] randomData = DataUtils.hexStringToBytes(frame.getData().substring(6));
        Log.i(new String(randomData));
        bleDevice.setRandomFrame(frame);
        bleDevice.getDeviceInfo().setRandomNumber(DataUtils.asciiCodeBytes2String(randomData));
        if (bleDevice.getBindReceiver() != null) {
            bleDevice.getBindReceiver().onReceiveRandomNumberRequest();
        }
    }
}
