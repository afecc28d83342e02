/*
 * Reassembles Wi-Fi configuration responses that arrive in chunks on the RX characteristic and
 * dispatches each complete message to BleWifiCommand by its command code. wifiCache and
 * cacheLength carry state between calls, so the chunks of one message must arrive in order and
 * must not interleave with another message.
 */
package com.calrovia.android.ble.core.serializer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class BleConfigWifiSerializer extends ISerializer {

    /**
     * Hex strings of the chunks received so far for the current message.
     */
    private List<String> wifiCache;

    /**
     * Bytes still expected; zero or less means the next chunk starts a new message.
     */
    private int cacheLength;

    public BleConfigWifiSerializer(BleDevice device) {
        this.bleDevice = device;
    }

    @Override
    public void deSerializer(BluetoothGattCharacteristic characteristic) {

        if (characteristic == null) {
            return;
        }

        if (characteristic.getUuid().equals(CharacteristicUuid.CHARACTERISTIC_RX_UUID.getUuid())) {
            byte[] data = characteristic.getValue();
            StringBuilder content = new StringBuilder();
            for (int i = 0; i< data.length; i++) {
                content.append(String.format("%02X", data[i]));
            }

            if (cacheLength <= 0) {

                if (wifiCache != null && !wifiCache.isEmpty()) {
                    wifiCache.clear();
                }

                ByteBuffer rxBuffer = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
                rxBuffer.put(data);
                // The first chunk holds a 2-byte command and a little-endian 2-byte payload length
                // at offset 2, and adding those 4 header bytes gives the total. For example,
                // length 30 gives 34, so a 20-byte chunk leaves 14 bytes still expected.
                cacheLength = rxBuffer.getShort(2) + 4;
            }

            if (wifiCache == null) {
                wifiCache = new ArrayList<>();
            }
            wifiCache.add(content.toString());
            cacheLength = cacheLength - data.length;
            if (cacheLength > 0) {
                return;
            }

            // Chunks are joined as hex and decoded back to bytes, so the handler receives the full
            // message from offset 0.
            String resultData = StringUtils.join(wifiCache, "");
            cacheLength = 0;
            wifiCache.clear();

            data = DataUtils.hexStringToBytes(resultData);

            ByteBuffer bf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // The command is read as an unsigned little-endian 16-bit value from the first two
            // bytes.
            int cmd = bf.getShort() & 0xFFFF;
            BleWifiCommand.fromCmd(cmd).process(bleDevice, data);
        }
    }

    //Passes the data through unchanged.
    @Override
    public byte[] serializer(String packetSerialNumber, byte[] contentData) {
        return contentData;
    }

    @Override
    public byte[] makeAck(boolean handlerSuccess) {
        return new byte[0];
    }
}
