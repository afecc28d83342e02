/*
 * Link layer for the A6 scale that reassembles notification bytes into framed messages for Command
 * and splits outgoing frames into BLE-sized packets. Data from the receive characteristic is
 * appended to a hex-string buffer. Each complete frame is cut off using the little-endian length
 * in its 4-byte header, and the frame's leading command code picks the Command whose process
 * handler runs. Outgoing protocol frames get a 2-byte header per packet and a CRC when they span
 * packets, while Wi-Fi requests are cut into plain 20-byte chunks. receiveBuffer and
 * expectedLength carry partial frames from one notification to the next.
 */
package com.calrovia.android.ble.device.fatscale.internal;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.BleLog;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.serializer.layer.AbstractLinkLayer;
import com.calrovia.android.ble.core.serializer.layer.AbstractPacket;
import com.calrovia.android.ble.core.util.ArrayHelper;
import com.calrovia.android.ble.core.util.ByteHelper;
import com.calrovia.android.ble.core.util.ListHelper;
import com.calrovia.android.ble.device.fatscale.constant.CharacteristicUuid;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class A6FrameChannel extends AbstractLinkLayer<FatScaleWeightPacket, CommandFrame, A6Device> {

    /**
     * At most one delayed redelivery is pending, since each new early packet disposes the previous
     * one.
     */
    private Disposable retrySubscription;
    /**
     * Hex text of bytes received but not yet dispatched, two characters per byte.
     */
    private String receiveBuffer = "";
    /**
     * Byte length of the frame at the head of receiveBuffer, header included. A value of 0 means
     * that frame's header has not been parsed yet.
     */
    private int expectedLength;

    public A6FrameChannel(A6Device device) {
        super(device);
    }

    /**
     * Returning true consumes the packet so the base class skips it. Ack notifications are
     * dropped, receive-characteristic data goes to reassembly, and packets that arrive before
     * service discovery are discarded.
     */
    @SuppressLint("CheckResult")
    @Override
    public boolean interceptorAccept(A6Device device, byte[] source, UUID uuid) {
        // 如果是A6处理确认ack包消息
        if (uuid.equals(CharacteristicUuid.DEVICE_A6_REPLY_ACK_UUID.getUuid())) {
            return true;
        }

        if (uuid.equals(CharacteristicUuid.CHARACTERISTIC_RX_UUID.getUuid())) {
            // 拼包解决方案
            accumulateBytes(source);
            return true;
        }

        List<?> lastEnables = device.getBluetoothGattAttributes().getWaitForEnables();
        if (!device.isServiceDiscovered()) {
            // 还未发现服务就收到服务消息
            BleLog.i(LogCategory.NOR, device.getId(), "还未发现服务就收到登录包");
            return true;
        } else if (lastEnables != null && (lastEnables.isEmpty() == false)) {
            // Notifications are still being enabled. In any state other than CONNECT_GATT or
            // CONNECTED, the packet is dropped.
            if (device.getConnectionState() != ConnectionState.CONNECT_GATT && device.getConnectionState() != ConnectionState.CONNECTED) {
                return true;
            }
            BleLog.i(LogCategory.NOR, device.getId(), "通道未完成, 延迟接收包， 重新发送");
            if (retrySubscription != null && !retrySubscription.isDisposed()) {
                retrySubscription.dispose();
            }
            // The packet is replayed after 150 ms. A newer early packet cancels this timer, so
            // only the latest one is redelivered.
            retrySubscription = Observable.timer(150, TimeUnit.MILLISECONDS).subscribe(t -> {
                acceptData(device, source, uuid);
            });
            return true;
        }
        return super.interceptorAccept(device, source, uuid);
    }

    /**
     * Example: a notification 00 10 05 00 followed by five payload bytes carries command 0x1000
     * and length 5. That gives expectedLength 9, so the frame is dispatched once 18 hex characters
     * are buffered, and any bytes after it start the next frame.
     */
    private void accumulateBytes(byte[] source) {
        String hex = ByteHelper.byte2hexString(source);
        BleLog.i(LogCategory.BLE, device.getId(), "source:" + hex);
        receiveBuffer += hex;

        // Eight hex characters are the 4-byte header. Parsing it again while the same frame is
        // still incomplete yields the same length.
        if (receiveBuffer.length() >= 8) {
            parseLength();
        }

        // Handles several frames arriving in one notification. The loop stops when the remainder
        // is shorter than a header or than its parsed frame.
        while (expectedLength != 0 && receiveBuffer.length() >= expectedLength * 2) {
            String realData = receiveBuffer.substring(0, expectedLength * 2);
            decodeAndDispatch(realData);
            receiveBuffer = receiveBuffer.substring(expectedLength * 2);
            expectedLength = 0;
            if (receiveBuffer.length() >= 8) {
                parseLength();
            } else break;
        }
    }

    /**
     * Reads the unsigned little-endian short at bytes 2 and 3 as the payload length and adds 4 for
     * the header.
     */
    private void parseLength() {
        byte[] bytes = ByteHelper.hexStringToBytes(receiveBuffer.substring(0, 8));
        ByteBuffer payloadBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // 获取一包数据的总长度
        int pkgss = payloadBuffer.getShort(2) & 0xffff;
        expectedLength = pkgss + 4;
        payloadBuffer.clear();
    }

    /**
     * The first two bytes, read little-endian, are the command code. Codes with no matching
     * constant give UNKNOWN, whose process does nothing. The whole frame, header included, is
     * passed on.
     */
    private void decodeAndDispatch(String hexData) {
        byte[] bytes = ByteHelper.hexStringToBytes(hexData);
        ByteBuffer payloadBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        int cmd = payloadBuffer.getShort() & 0xffff;
        Command command = Command.fromCmd(cmd);
        command.process(device, bytes);
    }

    /**
     * Every full package is answered with an ack frame, which writeValue sends on the
     * write-without-response characteristic.
     */
    @Override
    public void onReceiveFullPackage(CommandFrame commandFrame, UUID uuid) {
        CommandFrame ackFrame = CommandFrame.createAck();
        this.writeValue(ackFrame, null);
        return;
    }

    public int getTotalLength(int totalLength, AbstractPacket packet, UUID uuid) {
        return totalLength;
    }

    @Override
    public void afterAccept(A6Device A6Device, CommandFrame serializer) {

    }

    /**
     * Ack frames go out as a single packet holding the raw payload. Other frames are split into
     * chunks of maxPacketLength - 2 bytes. Each chunk is prefixed with a byte holding the packet
     * count in the high nibble and the index in the low nibble, then a length byte.
     */
    @Override
    public void writeValue(CommandFrame frame, CountDownLatch l) {
        BluetoothGattCharacteristic characteristic;
        if (frame.isAckFrame()) {
            characteristic = device.getWriteNoResponseCharacteristic(GattService.PROTOCOL);
        } else {
            characteristic = device.getWriteCharacteristic(GattService.PROTOCOL);
        }

        if (frame.isAckFrame()) {
            FatScaleWeightPacket ackPacket = new FatScaleWeightPacket();
            ackPacket.setPayload(frame.getPayload());
            super.enqueueWrite(new WriteRequest(characteristic, ListHelper.newArrayList(new AbstractPacket[]{ackPacket}), frame.getBasicCommand(), l));
            return;
        }
        byte[] content = frame.getPayload();
        byte[] crc32String = ByteHelper.get_crc32_string(content);
        // The CRC is appended only when the payload does not fit in one packet.
        if (content.length > maxPacketLength - 2) {
            content = ArrayHelper.concat(content, crc32String);
        }
        // Ceiling division. For example, with maxPacketLength 20 and 40 bytes after the CRC, 40 /
        // 18 = 2 plus a remainder gives 3 packets of 18, 18 and 4 bytes, with info bytes 0x30,
        // 0x31 and 0x32.
        int packetSize = content.length / (maxPacketLength - 2) + (content.length % (maxPacketLength - 2) > 0 ? 1 : 0);
        List packages = new ArrayList<>();
        for (int n = 0; n < packetSize; n++) {
            FatScaleWeightPacket packet = new FatScaleWeightPacket();

            byte pkgInfo = (byte) ((packetSize & 0xff) << 4 | (n & 0xff));
            int subLength = Math.min(content.length - n * (maxPacketLength - 2), maxPacketLength - 2);
            byte[] sub = new byte[subLength + 2];
            sub[0] = pkgInfo;
            sub[1] = (byte) subLength;
            System.arraycopy(content, n * (maxPacketLength - 2), sub, 2, subLength);
            packet.setPayload(sub);
            packages.add(packet);
        }
        super.enqueueWrite(new WriteRequest(characteristic, packages, frame.getBasicCommand(), l));
    }


    /**
     * Writes Wi-Fi PDUs on the WIFI service's write characteristic as raw slices of up to 20
     * bytes, with no per-packet header, no CRC and no latch. For example, a 30-byte payload goes
     * out as 20 and then 10 bytes.
     */
    public void writeValueForWifiCharacteristics(CommandFrame frame) {
        BluetoothGattCharacteristic characteristic = device.getWriteCharacteristic(GattService.WIFI);
        List packets = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload());
        // 按每包最多20字节拆分
        while (buffer.hasRemaining()) {
            byte[] content = new byte[Math.min(20, buffer.limit() - buffer.position())];
            buffer.get(content);
            FatScaleWeightPacket infoSerializer = new FatScaleWeightPacket();
            infoSerializer.setPayload(content);
            packets.add(infoSerializer);
        }
        super.enqueueWrite(new WriteRequest(characteristic, packets, frame.getBasicCommand(), null));
    }
}
