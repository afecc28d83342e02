package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.action.CommandAction;
import com.calrovia.android.ble.core.serializer.reader.ByteReader;

import java.util.List;

/**
 * P is the device type the command runs on, and T is the reader the message arrives as.
 */
public interface MeasureCommand<P extends BleDevice, T extends ByteReader> {
    List<AbstractMeasureData> decode(T message, P device);

    int getCommandValue();

    int getCommandId();

    CommandAction<P> getAction();

    /**
     * 返回获取后续数据的指令
     */
    MeasureCommand nextCommand(P device);

    /**
     * 返回需要等待响应数据的指令
     */
    MeasureCommand getWaitCommand(P device);
}
