/*
 * An outgoing file-transfer packet that only carries a payload: fromBytes returns null, and
 * wrapBytes writes nothing.
 */
package com.calrovia.android.ble.core.command;

import com.calrovia.android.ble.core.serializer.link.Packet;

import java.nio.ByteBuffer;

public class TransferPacket extends Packet<TransferPacket> {



    @Override
    public TransferPacket fromBytes(byte[] packetBytes, int mtu) {
        return null;
    }

    @Override
    public void wrapBytes(ByteBuffer buffer) {

    }
}
