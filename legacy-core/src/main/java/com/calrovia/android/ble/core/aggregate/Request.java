/*
 * Pairs a device with one workflow so BleDevice's shared queue can hold it; execute runs that
 * workflow through BleDevice.process without a frame.
 */
package com.calrovia.android.ble.core.aggregate;

import com.calrovia.android.ble.core.serializer.Frame;
import com.calrovia.android.ble.core.workflow.Workflow;

public class Request {
	BleDevice bleDevice;
	Workflow workflow;

	public Request(BleDevice device, Workflow workflow) {
		this.bleDevice = device;
		this.workflow = workflow;
	}

	public void execute(Frame frame) {
		bleDevice.process(this.workflow, null);
	}

}
