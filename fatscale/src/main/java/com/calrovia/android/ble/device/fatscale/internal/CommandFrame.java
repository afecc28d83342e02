/*
 * Frame for the fat-scale command protocol, holding a FatScaleCommand and a payload that begins
 * with the command code in big-endian order. acceptPayloadFromDevice splits incoming data into
 * command and payload, and wrapBytes prefixes outgoing config. createAck builds the
 * acknowledgement that the link layer sends after every full package.
 */
package com.calrovia.android.ble.device.fatscale.internal;

import com.calrovia.android.ble.core.aggregate.AbstractDevice;
import com.calrovia.android.ble.core.log.BleLog;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.serializer.layer.AbstractFrame;
import com.calrovia.android.ble.core.util.ByteHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CommandFrame extends AbstractFrame<FatScaleCommand> {

    /**
     * 本包成功接收完成
     */
    public void acceptPayloadFromDevice(byte[] reverseBuffer) {
        // Big-endian here, unlike the little-endian Wi-Fi PDUs. Whatever follows the 2-byte
        // command becomes the payload.
        ByteBuffer valueBuffer = ByteBuffer.wrap(reverseBuffer).order(ByteOrder.BIG_ENDIAN);
        command = FatScaleCommand.fromCommand(valueBuffer.getShort());
        payload = new byte[valueBuffer.limit() - valueBuffer.position()];
        valueBuffer.get(payload, 0, payload.length);
        BleLog.i(LogCategory.BLE, deviceId, "final data package: " + ByteHelper.byte2hex(payload));
    }

    @Override
    public void process(AbstractDevice device) {
        super.process(device);
    }


    /**
     * command must already be set. The result is 2 + limit bytes long.
     */
    public void wrapBytes(ByteBuffer buffer) {
        ByteBuffer wrapBuffer = ByteBuffer.allocate(2 + buffer.limit()).order(ByteOrder.BIG_ENDIAN);
        wrapBuffer.putShort((short) ((FatScaleCommand) command).getCommandValue());
        wrapBuffer.put(buffer.array());
        this.payload = wrapBuffer.array();
    }


    /**
     * The ack flag makes A6FrameChannel send this frame unsplit on the write-without-response
     * characteristic.
     */
    public static CommandFrame createAck() {
        CommandFrame ackFrame = new CommandFrame();
        ackFrame.setAckFrame(true);
        ackFrame.setCommand(FatScaleCommand.ACK_COMMAND);
        ackFrame.setPayload(new byte[]{0, 0x01, 0x01});
        return ackFrame;
    }
}
