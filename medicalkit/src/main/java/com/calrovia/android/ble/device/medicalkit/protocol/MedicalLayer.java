/*
 * Splits outgoing MedicalPackets into frames for the write characteristic and queues them with
 * their command and an optional latch. For incoming data, each frame reports its own length, and
 * complete incoming packages need no handling at this level.
 */
package com.calrovia.android.ble.device.medicalkit.protocol;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public  class  MedicalLayer extends LLayer<MedicalFrame,MedicalPacket,MedicalDevice> {


    public MedicalLayer(MedicalDevice device) {
        super(device);
    }

    @Override
    public void onReceiveFullPackage(MedicalPacket medicalPacket, UUID uuid) {

    }
    @Override
    public void writeValue(MedicalPacket medicalPacket, CountDownLatch countDownLatch) {
        ByteBuffer data = ByteBuffer.wrap(medicalPacket.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        // Every write goes to the write characteristic that MedicalService.PROTOCOL names.
        BluetoothGattCharacteristic characteristic = peripheral.getWriteCharacteristic(MedicalService.PROTOCOL);
        List<MedicalFrame> frames = new ArrayList<>();
        // split into frames of at most 20 bytes; frames after the first start with their index
        for (int i = 0; i < medicalPacket.getTotalFrame(); i++) {
            // Packets built by MedicalPacket.wrapBytes have totalFrame 1, so this loop runs once
            // and the frame holds up to the first 20 bytes.
            byte[] payload = new byte[i == 0 ? Math.min(20, data.limit() - data.position()) : Math.min(20, data.limit() - data.position() + 1)];
            if (i != 0) {
                payload[0] = (byte) i;
            }
            data.get(payload, i == 0 ? 0 : 1, payload.length);
            MedicalFrame frame = new MedicalFrame();
            frame.setPayload(payload);
            frames.add(frame);
        }
        // The latch goes into the queued command; MedicalDevice.updateConfig passes null here for
        // clock configs, so only the device's reply releases those.
        super.writeCommand(new CommandCache(characteristic, frames,medicalPacket.getBasicCommand(),countDownLatch));
    }

    @Override
    public int getTotalLength(int length, LLFrame value, UUID charUUID) {

        // The frame itself reports its length; the assembled length and characteristic are not used.
        return value.getTotalLength();
    }
}
