package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.action.DataAction;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;

import java.util.List;

/**
 * P is the device type the command runs on, and T is the transport-layer frame the message arrives as.
 */
public interface MeasureCommand<P extends Peripheral, T extends TLFrame> {
    List<AbstractMeasureData> decode(T message, P device);

    int getCommandValue();

    int getCommandId();

    DataAction<P> getAction();

    /**
     * 返回获取后续数据的指令
     */
    MeasureCommand nextCommand(P device);

    /**
     * 返回需要等待响应数据的指令
     */
    MeasureCommand getWaitCommand(P device);
}
