/*
 * Command packet for the main link: it builds outgoing payloads behind a three-byte prefix and,
 * for incoming data, takes the command from the third byte. The ANCS flag picks mtu framing in
 * GattSerializer.writeValue.
 */
package com.calrovia.android.ble.core.command;

import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.serializer.link.Response;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandPacket extends Response<Command> {
	
	private boolean ancsMessage;
	
	private boolean file;


	@Override
	public void acceptPayloadFromDevice(byte[] commandValue) {
		ByteBuffer basicCommandBuffer = ByteBuffer.wrap(commandValue).order(ByteOrder.BIG_ENDIAN);
		basicCommandBuffer.position(2);
		command = Command.fromCommand(ByteUtils.toInt(basicCommandBuffer.get()));
		// array() is the whole input, so payload also keeps the two leading bytes and the command
		// byte.
		payload = basicCommandBuffer.array();
		Logger.i("final data package: " + HexUtils.byte2hex(payload));
	}


	@Override
	public void process(DeviceConnection gatt) {
		super.process(gatt);
	}

	@Override
	public void wrapBytes(ByteBuffer requestByteBuffer) {
		// Example: a 5-byte request buffer yields an 8-byte payload of AA, 01 and the command
		// value, followed by those 5 bytes.
		this.payload = ByteBuffer.allocate(3 + requestByteBuffer.limit())
				.put((byte) 0xAA)
				.put((byte) 0x01)
				.put((byte) command.getCommandValue())
				.put(requestByteBuffer.array())
				.array();
		this.totalLength = payload.length;
		this.ackFrame = false;
	}

	public boolean isANCSMessage() {
		return ancsMessage;
	}

	public void setANCSMessage(boolean ancsMessage) {
		this.ancsMessage = ancsMessage;
	}

	public void setFile(boolean file) {
		this.file = file;
	}

	public boolean isFile() {
		return file;
	}


}
