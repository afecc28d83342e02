/*
 * A CommandPacket whose device-payload and byte-wrapping hooks do nothing, so it only carries a
 * payload.
 */
package com.calrovia.android.ble.core.command;

import java.nio.ByteBuffer;

public class ReceivedPacket extends CommandPacket {

    @Override
    public void acceptPayloadFromDevice(byte[] payload) {

    }

    @Override
    public void wrapBytes(ByteBuffer buffer) {

    }
}
