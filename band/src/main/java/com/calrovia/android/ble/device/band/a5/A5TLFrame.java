/*
 * A5 protocol frame that adds two flags to the base TLFrame: an ANCS flag set by
 * A5Peripheral.sendANCSMessage, and a file flag that turns both payload methods into no-ops.
 * Outgoing, wrapBytes puts a three-byte header before a body; incoming, acceptPayloadFromDevice
 * takes the command from byte 2 and keeps the whole received array, header included, as the
 * payload.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.TLFrame;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.UnsignedBytes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class A5TLFrame extends TLFrame<A5Command> {

    private boolean isANCSMessage;

    private boolean isFile;

    /**
     * The command sits at offset 2, after the same two header bytes wrapBytes writes; the payload
     * keeps the full array, so ANCSCommand's offsets count from the header. Arrays shorter than
     * three bytes make the buffer calls throw, and unknown values map through
     * A5Command.fromCommand.
     */
    public void acceptPayloadFromDevice(byte[] bytes) {
        if (isFile) {
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(2);
        this.command = A5Command.fromCommand(UnsignedBytes.toInt(byteBuffer.get()));
        Log.i(EventType.NOR, "command: " + command);
        this.payload = byteBuffer.array();
        Log.i(EventType.BLE, mac, "final data package: " + DataUtils.byte2hex(this.payload));
    }

    @Override
    public void process(Peripheral peripheral) {
        super.process(peripheral);
    }

    /**
     * The command must be set first. The body's whole backing array is copied, so it must be
     * exactly limit bytes long or the put overflows the 3 + limit allocation; a five-byte body
     * gives an eight-byte payload [0xaa, 0x01, command, body].
     */
    public void wrapBytes(ByteBuffer byteBuffer) {
        if (isFile) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocate(3 + byteBuffer.limit()).put((byte) 0xaa)
                .put((byte) 0x01)
                .put((byte) this.command.getCommandValue())
                .put(byteBuffer.array());
        this.payload = buffer.array();
        this.totalLength = payload.length;
        this.isAckFrame = false;
    }

    public boolean isANCSMessage() {
        return isANCSMessage;
    }

    public void setANCSMessage(boolean ANCSMessage) {
        isANCSMessage = ANCSMessage;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

    public boolean isFile() {
        return isFile;
    }
}
