/*
 * Frames outgoing A5 packets and reassembles incoming ones. deSerializer parses each notification
 * with A5Frame and keys frames by zero-based index in the inherited frameCache. Once the header's
 * frame count is reached, it joins their data and checks the CRC. It then sends a reject ack,
 * hands login requests to the workflow, or lets the matching Command handle or decode the packet.
 * serializer appends the crc32 result and splits the bytes into a 16-byte header frame and 19-byte
 * follow-up frames. makeAck reuses serializer and reads the last header frame, so a header must
 * have arrived first.
 */
package com.calrovia.android.ble.core.serializer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.utils.Bytes;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Ints;
import com.calrovia.android.ble.core.utils.Log;
import com.calrovia.android.ble.core.workflow.Workflow;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

@ProtocolProcessor({ProtocolType.A5})
public class A5Serializer extends ISerializer {

    // Content bytes in the first frame, after two serial bytes, a length byte and an index byte,
    // making 20 bytes per frame.
    private static final int HEADER_LENGTH = 16;
    // Content bytes in each later frame after its single index byte, again 20 bytes per frame.
    private static final int NEXT_LENGTH = 19;

    public A5Serializer(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    public A5Serializer() {}

    @Override
    public void deSerializer(BluetoothGattCharacteristic characteristic) {
        try {
            if (characteristic != null && characteristic.getValue() != null) {
                Log.i("deSerializer: " + "UUID:" + characteristic.getUuid().toString() + "value:" + DataUtils.byte2hex(characteristic.getValue()));
                Frame frame = new A5Frame().fromBytes(characteristic.getValue());

                // Rejects negative indices and any index more than one past the number of frames
                // already cached.
                if (frame != null && frame.getFrameSerialNumber() >= 0 && frame.getFrameSerialNumber() <= frameCache.size() + 1) {
                    //if header frame, reset package.
                    if (frame.isHeaderFrame()) {
                        // A header starts a new packet: earlier partial frames are discarded, and
                        // its fields drive completion, the ack and the command lookup.
                        frameCache.clear();
                        headerFrame = frame;
                    }

                    frameCache.put(frame.getFrameSerialNumber(), frame);
                    if (headerFrame != null && headerFrame.isCompleted(frameCache.size())) {
                        // Completion is judged by count alone, so each index from 0 up is checked
                        // for presence before joining; a gap discards the whole packet.
                        for (int index = 0; index < frameCache.size(); index++) {
                            if (frameCache.get(index) == null) {
                                Log.i("illegal deSerializer, incomplete package");
                                frameCache.clear();
                                return;
                            }
                        }
                        // Joins the hex payloads in index order. The header's slice comes first
                        // and already begins with the command version and command.
                        String sourceData = Observable.range(0, frameCache.size()).reduce("", (s, index) ->
                                s.concat(frameCache.get(index).getData())).blockingGet();
                        headerFrame.setData(sourceData);
                        frameCache.clear();
                        // verify trims the joined data to the declared length, strips the trailing
                        // CRC and compares it.
                        headerFrame.verify();
                        if (!headerFrame.isVerified()) {
                            //crc校验失败
                            bleDevice.getBluetoothGattAttributes().writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(), makeAck(false), true, false);
                            return;
                        }


                        // Packets arriving on the indicate characteristic go to the login
                        // workflow, and no ack is written from here.
                        if (characteristic.getUuid().equals(CharacteristicUuid.PEDOMETER_A5_INDICATE_CHARACTERISTIC_UUID.getUuid())) {
                            //登录请求指令单独处理.
                            bleDevice.process(Workflow.A5_LOGIN_REQUEST, headerFrame);
                            return;
                        }


                        Log.i("FULL PACKAGE: " + sourceData);
                        final Command command = Command.fromCommand(headerFrame.getPacketCommand());
                        //不识别的指令
                        if (command == Command.UNKNOWN) {
                            return;
                        }
                        //原始指令请求不存在，响应ack和处理.
                        if (!command.process(headerFrame, bleDevice)) {
                            bleDevice.getBluetoothGattAttributes().
                                    writeValueForCharacteristics(CharacteristicUuid.PEDOMETER_A5_WRITE_CHARACTERISTIC_UUID.getUuid(), makeAck(true), true, false);
                            //解析数据
                            Observable.create(emitter -> {
                                List<AbstractMeasureData> measureData = command.decode(bleDevice.getDeviceInfo(), DataUtils.hexStringToBytes(headerFrame.getData()));
                                if (measureData != null && !measureData.isEmpty()) {
                                    emitter.onNext(measureData);
                                } else {
                                    Log.i("Package Missing Decoder: " + sourceData);
                                }
                            }).observeOn(AndroidSchedulers.mainThread()).subscribe(measureData -> bleDevice.notifyMeasureData((List<AbstractMeasureData>)measureData));
                        }
                    }
                } else {
                    Log.i("illegal deSerializer, unreginized value");
                }
            } else {
                Log.i("illegal deSerializer, null value");
            }
        } catch (Exception ex) {
            // Any exception drops the partial packet, so the next header starts from an empty
            // cache.
            frameCache.clear();
            Log.e(ex, Optional.ofNullable(ex.getMessage()).orElse("NPE"));
        }

    }


    /**
     * * The CRC algorithm caculate result will be form in a four bytes binary stream
     * In big-endian mode; using CRC algorithm to verify the source data
     * .*/
    private byte[]  crc32(byte[]  buffer) {
        long crc;
        long[]  crc_table = new long[256];
        int  i;

        // Table-driven CRC with the reflected polynomial 0xEDB88320, starting from 0 and with no
        // final XOR; the 32-bit result becomes four bytes.
        crc = 0L;
        init_crc_table(crc_table);

        int size = buffer.length;
        for  ( i = 0; i < size; i++)  {
            // Masking with 0xff turns the sign-extended byte into a table index from 0 to 255.
            crc = crc_table[(int) ((crc ^ buffer[i]) & 0xff)] ^ (crc >> 8 );
        }

        return Ints.toByteArray((int)crc);
    }


    private void init_crc_table(long[] crc_table) {
        long  c;
        int  i, j;

        // Each entry is a byte value run through eight shift steps, XORing in the polynomial
        // whenever the low bit was 1.
        for  (i = 0; i < 256; i++)  {
            c = ( long )i;
            for  (j = 0; j < 8; j++)  {
                if  ((c & 1) == 1)
                    c = 0xedb88320L ^ (c >> 1);
                else
                    c = c >> 1;
            }
            crc_table[i] = c;
        }
    }


    @Override
    public byte[] serializer(String packetSerialNumber, byte[] contentData) {
        // The CRC covers the content alone and is appended after it, so the declared length
        // includes its four bytes.
        byte[] crc = crc32(contentData);
        //full data with crc32
        contentData = Bytes.concat(contentData, crc);

        // For example, 40 bytes including the CRC give ceil(24/19)+1 = 3 frames carrying 16, 19
        // and 5 bytes, while 8 bytes give ceil(-8/19)+1 = 1 frame.
        final int frameCount =  (int) Math.ceil(((double)(contentData.length - HEADER_LENGTH)) / NEXT_LENGTH) + 1;
        // Adds two serial bytes, one length byte and one index byte per frame, and assumes the
        // serial hex decodes to exactly two bytes. For example, 8 content bytes give 8+3+1 = 12.
        final int size = contentData.length + 3 + frameCount;
        ByteBuffer byteBuffer = ByteBuffer.allocate(size).order(ByteOrder.BIG_ENDIAN);
        //package frame: header frame carries serial number, data length and frame index; following frames carry frame index only.

        for (int i = 1; i <= frameCount; i++) {
            if (i == 1) {
                byteBuffer.put(DataUtils.hexStringToBytes(packetSerialNumber));
                // This equals the content length including the CRC, stored in one byte, so only
                // the low eight bits survive above 255.
                byteBuffer.put((byte)(size - (3 + frameCount)));
                byteBuffer.put((byte)i);
                // A single-frame packet copies only the bytes that exist, and the last later frame
                // is likewise cut short, so nothing is padded.
                byte[] header = new byte[(frameCount - i) > 0 ? HEADER_LENGTH : Math.min(contentData.length, HEADER_LENGTH)];
                System.arraycopy(contentData, 0, header, 0, header.length);
                byteBuffer.put(header);
            } else {
                byteBuffer.put((byte)i);
                byte[] next = new byte[(frameCount - i) > 0 ? NEXT_LENGTH: Math.min(contentData.length - HEADER_LENGTH - (i - 2) * NEXT_LENGTH, NEXT_LENGTH)];
                System.arraycopy(contentData, HEADER_LENGTH + (i - 2) * NEXT_LENGTH, next, 0, next.length);
                byteBuffer.put(next);
            }
        }

        return byteBuffer.array();
    }

    // Builds a 4-byte ack body from the current header's command version, the command's low byte
    // and the result flag, then frames it under the header's serial number. A header frame must
    // already have been parsed.
    @Override
    public byte[] makeAck(boolean handlerSuccess) {
        //ack: command_version; command; result(1 - accept, 0 - reject);
        return serializer(headerFrame.getPacketSerialNumber(), ByteBuffer.allocate(4).put(DataUtils.hexStringToBytes(headerFrame.getCommandVersion()))
                        .put((byte)headerFrame.getPacketCommand())
                        .put((byte)(handlerSuccess ? 1 : 0)).array());
    }
}
