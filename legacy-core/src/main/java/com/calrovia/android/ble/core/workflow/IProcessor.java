/*
 * Base type for workflow handlers; each subclass acts on a device, given the frame that triggered
 * it.
 */
package com.calrovia.android.ble.core.workflow;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.serializer.Frame;

public abstract class IProcessor {
    /**
     * 执行工作流程
     */
    public abstract void doWorkflow(BleDevice bleDevice, Frame frame) throws IllegalStateException;
}
