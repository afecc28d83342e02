/*
 * Peripheral model for an A6 blood pressure monitor. It binds the device to A6Service.PROTOCOL and
 * the A6 link layer, starts device-id registration after descriptor writes, and turns config
 * updates into non-ack transport frames sent through A6LLayer.writeValue. It also holds
 * per-connection values that other code sets and reads: the validation code, auth init data and
 * sync user number.
 */
package com.calrovia.android.ble.device.bloodpressure.a6;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.device.fatscale.a6.A6Command.AuthInitForA6;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class A6Peripheral extends Peripheral<A6LLayer> {

	private byte[] validationCode;
	private AuthInitForA6 authInitForA6;

	public A6Peripheral(ScanResult scanResult) {
		super(scanResult);
	}

	public A6Peripheral(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
		super(bluetoothDevice, rssi, scanRecord);
	}

	public A6Peripheral(String address) {
		super(address);
	}

	@Override
	protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
		// Any register status other than 1 starts the registration action after each descriptor
		// write, passing null as the action's first argument.
		if (this.deviceInfo.getRegisterStatus() != 1) {
			Log.i(EventType.NOR, this.getId(), "no device id, start registry");
			A6Command.DEVICE_REGISTE_DEVICE_ID.getAction().doAction(null, this);
		}
	}

	/**
	 * Returning false opts this device out of automatic reconnection.
	 */
	@Override
	public boolean isAllowAutoConnect() {
		return false;
	}

	@Override
	public void updateConfig(AbstractConfig config, CountDownLatch countDownLatch) {
		// The command must be set before wrapBytes, because wrapBytes writes the command value as
		// the first two payload bytes.
		A6TLFrame a6TLFrame = new A6TLFrame();
		a6TLFrame.setCommand((A6Command) config.getCommand());
		ByteBuffer buffer = config.createBuffer();
		a6TLFrame.wrapBytes(buffer);
		// Marking the frame non-ack routes it through the chunked, CRC-appending path on the write
		// characteristic.
		a6TLFrame.setAckFrame(false);
		getlLayer().writeValue(a6TLFrame, countDownLatch);
	}

	public byte[] getValidationCode() {
		return this.validationCode;
	}

	public void setValidationCode(byte[] validationCode) {
		this.validationCode = validationCode;
	}

	public AuthInitForA6 getAuthInitForA6() {
		return authInitForA6;
	}

	public void setAuthInitForA6(AuthInitForA6 authInitForA6) {
		this.authInitForA6 = authInitForA6;
	}

	public int getDelay() {
		// Fixed at 28,000 (1000 * 28).
		return 1000 * 28;
	}
	private int bpSyncUserNo;

	public int getBpSyncUserNo() {
		return bpSyncUserNo;
	}

	public void setBpSyncUserNo(int bpSyncUserNo) {
		this.bpSyncUserNo = bpSyncUserNo;
	}

	@Override
	public Service getService() {
		return A6Service.PROTOCOL;
	}

	@Override
	public String getProtocolType() {
		return "A6";
	}
}
