package com.calrovia.android.ble.device.cavosmart.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class CavoLayer extends LLayer<CavoFrame, CavoMessage, CavoDevice> {
    public CavoLayer(CavoDevice device) {
        super(device);
    }

    @Override
    public boolean interceptorAccept(CavoDevice device, byte[] src, UUID uuid) {
        // Only notifications starting with 0xAB and with bit 4 of the second byte set are
        // accepted. The check reads two bytes, so a one-byte notification (the tail of a packet)
        // goes on to reassembly.
        return src.length > 1 && isValidFrame(src);
    }

    @Override
    public void afterAccept(CavoDevice device, CavoMessage message) {
    }

    @Override
    public void onReceiveFullPackage(CavoMessage message, UUID uuid) {
        CavoMessage msg = new CavoMessage();
        msg.setPacketSerialNumber(message.getPacketSerialNumber());
        msg.setAckFrame(true);
        // The ack is 8 bytes: 0xAB, 0x10 (bit 4 set), four zero bytes, then the received sid
        // echoed back.
        msg.setPayload(ByteBuffer.allocate(8).put((byte) 0xAB)
                .put((byte) 0x10)
                .putInt(0).putShort(message.getSid()).array());
        msg.setCommand((CavoCommand) message.getBasicCommand());
        writeValue(msg, null);
    }

    public int getTotalLength(int length, LLFrame frame, UUID uuid) {
        // LLayer drops 4 bytes from a multi-frame packet; this packet has no trailer (its CRC is
        // in the header), so they are added back.
        return frame.getTotalLength() + (frame.getTotalFrame() > 1 ? 4 : 0);
    }

    @Override
    public void writeValue(CavoMessage cavoMessage, final CountDownLatch countDownLatch) {
        List<CavoFrame> frameBytes = new ArrayList<>();
        CavoFrame firstFrame = null;
        CavoFrame lastFrame = null;
        // Outgoing payloads are cut into 19-byte chunks. A 45-byte message goes as 19, 19 and 7.
        // An empty payload gives no frames but still queues a task.
        final int mtuLen = 19;
        int frameNum = (int) Math.ceil((double) cavoMessage.getPayload().length / (double) mtuLen);
        for (int i = 0; i < frameNum; i++) {
            CavoFrame frame = new CavoFrame();
            // Only the last chunk can be shorter than mtuLen.
            int thisFrameLen = Math.min(i * mtuLen + mtuLen, cavoMessage.getPayload().length) - i * mtuLen;
            ByteBuffer buffer = ByteBuffer.allocate(thisFrameLen);
            buffer.put(cavoMessage.getPayload(), i * mtuLen, thisFrameLen);
            frame.setPayload(buffer.array());
            frame.setFrameSerialNumber(i);

            frameBytes.add(frame);
        }
        BluetoothGattCharacteristic writeCharacteristic = this.peripheral.getWriteCharacteristic(CavoService.PROTOCOL);
        // The latch is handed to the write task so a caller can wait for it to complete.
        super.writeCommand(new LLayer.CommandCache(writeCharacteristic, frameBytes, cavoMessage.getBasicCommand(), countDownLatch));
    }

    boolean isValidFrame(byte[] src) {
        byte code = src[0];
        int code2 = src[1];
        int type = (code2 & 0b00010000) >>> 4;
        return code == (byte) 0xAB && type == 1;
    }
}
