package com.calrovia.android.ble.core.serializer.action;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;

/**
 * The frame is null when the action is run after a write request completes, not after data
 * arrives.
 */
public interface DataAction<P extends Peripheral> {

    void doAction(TLFrame frame, P device);

}
