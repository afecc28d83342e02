/*
 * Parses one received link-layer packet. The packet is a control byte, whose high nibble is the
 * total frame count and low nibble the frame index, then a length byte, then that many payload
 * bytes. This is the same header A6LLayer.writeValue builds when it splits outgoing frames.
 */
package com.calrovia.android.ble.device.fatscale.a6;

import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A6LLFrame extends LLFrame<A6LLFrame> {
	@Override
	public A6LLFrame fromBytes(final byte[] data, final int mtu) {
		if (data.length <= 2) {
			Log.w(EventType.BLE, "无法解析的包:" + DataUtils.byte2hex(data));
			return this;
		}

		final ByteBuffer bf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
		byte control = bf.get();
		this.frameLength = UnsignedBytes.toInt(bf.get());
		this.totalFrame = (control >> 4) & 0xf;
		this.frameSerialNumber = control & 0xf;

		payload = new byte[this.frameLength];
		// If fewer than 2 + frameLength bytes arrived, payload keeps its allocated size but stays
		// zero-filled.
		if (2 + this.frameLength <= data.length) {
			bf.get(payload, 0, this.frameLength);
		}
		return this;
	}

	public void wrapBytes(ByteBuffer byteBuffer) {

	}
}
