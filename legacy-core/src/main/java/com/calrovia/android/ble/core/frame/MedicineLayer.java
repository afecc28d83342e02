/*
 * Splits outgoing command frames into write-sized MedicineFrame chunks and queues them, through
 * the PacketHandler base, on the MEDICINE_BOX write characteristic. A fully received package gets
 * no reply here; replies are sent by MedicineCommand actions instead.
 */
package com.calrovia.android.ble.core.frame;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.serializer.link.Packet;
import com.calrovia.android.ble.core.serializer.link.PacketHandler;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class MedicineLayer extends PacketHandler<MedicineFrame, CommandFrame, MedicineDevice> {

    public MedicineLayer(MedicineDevice connection) {
        super(connection);
    }

    @Override
    public void onReceiveFullPackage(CommandFrame request, UUID characteristicId) {
        // do nothing
    }

    @Override
    public void writeValue(CommandFrame request, CountDownLatch check) {
        ByteBuffer sendBuffer = ByteBuffer.wrap(request.getPayload()).order(ByteOrder.LITTLE_ENDIAN);
        BluetoothGattCharacteristic characteristic = DeviceType.MEDICINE_BOX.getWriteCharacteristicUuid(connection);
        List<Packet> list = new ArrayList<>();
        // The chunk count comes from request.getTotalFrame(), not from the payload length. The
        // first chunk takes up to 20 payload bytes, and each later one holds a serial byte plus up
        // to 19, e.g. 45 bytes over 3 frames give 20, 1+19 and 2+6.
        for (int i = 0; i < request.getTotalFrame(); i++) {
            int buff;
            if (i == 0) {
                buff = Math.min(20, sendBuffer.limit() - sendBuffer.position());
            } else {
                buff = Math.min(20, sendBuffer.limit() - sendBuffer.position() + 1);
            }
            byte[] bytes = new byte[buff];
            if (i != 0) {
                bytes[0] = (byte) i;
            }
            // frames after the first carry their serial number in the first byte
            sendBuffer.get(bytes, i == 0 ? 0 : 1, i == 0 ? bytes.length : bytes.length - 1);
            MedicineFrame frame = new MedicineFrame();
            frame.setPayload(bytes);
            list.add(frame);
        }
        super.enqueue(new WriteRequest(characteristic, list, request.getBasicCommand(), check));
    }

    @Override
    public int getTotalLength(int totalLength, Packet response) {
        return response.getTotalLength();
    }
}
