/*
 * Reassembles A6 notifications into packets and frames outgoing data into 20-byte frames.
 * deSerializer caches frames by index in the inherited frameCache until the header frame reports
 * completion. It then joins their data, verifies the CRC, routes ack packets to the workflow and
 * passes other recognised commands to Command for handling or decoding. serializer works on a hex
 * string and inserts a two-byte sign/length prefix per frame. makeAck returns a fixed three-byte
 * reply that is written without that framing.
 */
package com.calrovia.android.ble.core.serializer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Log;
import com.calrovia.android.ble.core.workflow.Workflow;

import io.reactivex.Observable;

import java.util.List;

@ProtocolProcessor({ProtocolType.A6})
public class A6Serializer extends ISerializer {


    public A6Serializer(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public A6Serializer() {}

    @Override
    public void deSerializer(BluetoothGattCharacteristic characteristic) {
        try {
            if (characteristic != null && characteristic.getValue() != null) {
                Frame frame = new Frame().fromBytes(characteristic.getValue());
                if (frame == null) {
                    return;
                }
                Log.i("deSerializer: " + DataUtils.byte2hex(characteristic.getValue()));
                //if header frame, reset package.
                if (frame.isHeaderFrame()) {
                    frameCache.clear();
                    headerFrame = frame;
                }
                frameCache.put(frame.getFrameSerialNumber(), frame);
                // Waits until the cached frame count matches the count the header announces.
                if (!headerFrame.isCompleted(frameCache.size())) {
                    return;
                }

                String sourceData = Observable.range(0, frameCache.size()).reduce("", (s, index) -> {
                    // While joining in index order, each cached frame's length is added onto the
                    // header's frame length.
                    headerFrame.setFrameLength(headerFrame.getFrameLength() + frameCache.get(index).getFrameLength());
                    return s.concat(frameCache.get(index).getData());
                }).blockingGet();

                headerFrame.setData(sourceData);
                frameCache.clear();
                headerFrame.verify();
                // Ack packets are checked on the last frame received and dispatched before the CRC
                // result is looked at.
                if (frame.isAckPackage()) {
                    bleDevice.process(Workflow.RECEIVE_ACK_REQUEST, frame);
                    return;
                }

                if (!headerFrame.isVerified()) {
                    //crc校验失败
                    bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_ACK_UUID.getUuid(), makeAck(false), true, false);
                    return;
                }
                Log.i("FULL PACKAGE: " + sourceData);
                final Command command = Command.fromCommand(headerFrame.getPacketCommand());
                //不识别的指令
                if (command == Command.UNKNOWN) {
                    return;
                }

                if (!command.process(headerFrame, bleDevice)) {
                    // Sports-mode notifications are decoded but never acknowledged.
                    if (command != Command.SPORTS_MODE_NOTIFY) {
                        bleDevice.getBluetoothGattAttributes().
                                writeValueForCharacteristics(CharacteristicUuid.DEVICE_A6_WRITE_ACK_UUID.getUuid(), makeAck(true), true, false);
                    }
                    // No scheduler is set, so decoding and notifyMeasureData both run on the
                    // thread that delivered the notification, and errors are only logged.
                    Observable.create(emitter -> {
                                List<AbstractMeasureData> measureData = command.decode(bleDevice.getDeviceInfo(), DataUtils.hexStringToBytes(headerFrame.getData()));
                                // Only records reporting isUseful are forwarded; if none remain,
                                // nothing is emitted.
                                measureData = Stream.of(measureData).filter(value -> value.isUseful()).toList();
                                if (measureData != null && measureData.size() > 0) {
                                    emitter.onNext(measureData);
                                }
                            }).subscribe(measureData -> bleDevice.notifyMeasureData((List<AbstractMeasureData>) measureData),
                                    throwable -> Log.e(new Exception(throwable), Optional.ofNullable(throwable.getMessage()).orElse("NPE")));
                }


            } else {
                Log.i("illegal deSerializer, null value");
            }
        } catch (Exception ex) {
            Log.e(ex, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
        }

    }

    @Override
    public byte[] serializer(String packetSerialNumber, byte[] contentData) {
        StringBuffer contentBuffer = new StringBuffer(DataUtils.byte2hexString(contentData));
        // 40 hex characters make a 20-byte frame. After 2 characters of sign and 2 of length, 36
        // characters (18 bytes) remain for content.
        int mtu = 40;
        int frameSignSize = 2;
        int contentLenSize = 2;
        String crc = DataUtils.get_crc32_string(contentBuffer.toString());
        int contentLen = mtu - (frameSignSize + contentLenSize);
        // The CRC is appended only when the content needs more than one frame, that is over 18
        // bytes; a single-frame packet carries none.
        if (contentBuffer.length() > contentLen) {
            contentBuffer.append(crc);
        }

        // This is the ceiling of the hex length over 36. For example, 20 bytes give 40 hex plus 8
        // CRC = 48 characters, so 2 frames.
        int frameCount = (contentBuffer.length() / contentLen) + ((contentBuffer.length() % contentLen) > 0 ? 1 : 0);

        for (int i = 0; i < frameCount; i++) {
            // The high nibble holds the frame count and the low nibble the zero-based index, so at
            // most 15 frames fit; 2 frames give 0x20 and then 0x21.
            byte sign = (byte)(((0xff & (frameCount << 4))) | ((0xff & i)));
            // Each earlier frame is already a full 40 characters including its prefix, so the
            // length minus i×40 is what remains. In the example, frame 0 gets 18 bytes and frame 1
            // gets (52−40)/2 = 6.
            byte len = (byte) (Math.min(contentBuffer.length() - (i * mtu), contentLen) / 2);
            contentBuffer.insert(i * mtu, DataUtils.byte2hexString(new byte[] {sign, len}));
        }

        // The last frame is not padded, so the example yields 28 bytes.
        return DataUtils.decodeHex(contentBuffer.toString().toCharArray());
    }

    @Override
    public byte[] makeAck(boolean handlerSuccess) {
        // A fixed reply of 0x00 and 0x01, followed by 0x01 on success or 0x02 on failure.
        return new byte[] {0x0, 0x1, (byte)(handlerSuccess ? 0x01 : 0x02)};
    }

}
