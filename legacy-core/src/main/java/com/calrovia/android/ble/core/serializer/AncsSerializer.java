/*
 * Dispatches incoming ANCS notifications by their command byte and splits outgoing data into fixed
 * 20-byte frames. No ack is ever produced, since makeAck returns an empty array.
 */
package com.calrovia.android.ble.core.serializer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.ancs.enums.ANCSCommand;
import com.calrovia.android.ble.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class AncsSerializer extends ISerializer {

    public AncsSerializer(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    @Override
    public void deSerializer(BluetoothGattCharacteristic characteristic) {
        try {
            if (characteristic != null && characteristic.getValue() != null) {
                byte[] data = characteristic.getValue();
                // The command is the unsigned byte at offset 2, and the handler receives the whole
                // value. A value shorter than three bytes throws, and the exception is only
                // logged.
                ANCSCommand.fromCommand(data[2] & 0xFF).handle(bleDevice, data);
            } else {
                Log.i("illegal deSerializer, null value");
            }
        } catch (Exception ex) {
            Log.e(ex, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
        }
    }

    @Override
    public byte[] serializer(String packetSerialNumber, byte[] contentData) {
        List<byte[]> frameList = new ArrayList<>();
        // Only the low eight bits of the length are kept, so lengths above 255 wrap.
        byte[] rawDataSize = new byte[] {(byte)(contentData.length & 0xFF)};
        int max = 20;
        int i = 0, frame = 0;
        // Each frame starts with a 1-based frame number. The first frame also carries the length,
        // so it holds 18 content bytes and later frames hold 19.
        while (i < contentData.length) {
            int index = 0;
            frame++;
            byte[] buff = new byte[max];
            buff[index++] = (byte)(frame & 0xFF);
            if (i == 0) {
                System.arraycopy(rawDataSize, 0, buff, index, rawDataSize.length);
                index += rawDataSize.length;
            }
            // Copies whatever is left; the unused tail of the last buffer stays zero. For example,
            // 40 bytes give frames of 18, 19 and 3 content bytes, 60 bytes in total.
            System.arraycopy(contentData, i, buff, index, Math.min(contentData.length - i, max - index));
            i += (max - index);
            frameList.add(buff);
        }

        // Empty content creates no frames and returns an empty array.
        byte[] frameData = new byte[max * frameList.size()];
        for (int i2 = 0; i2 < frameList.size(); i2++) {
            System.arraycopy(frameList.get(i2), 0, frameData, i2 * max, max);
        }

        return frameData;
    }

    @Override
    public byte[] makeAck(boolean handlerSuccess) {
        return new byte[0];
    }
}
