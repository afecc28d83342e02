/*
 * Sits between a WifiDevice's GATT characteristics and the command enums. Data on the receive
 * characteristic is buffered as a hex string, cut into frames by a little-endian length header and
 * passed to WifiCommand.process. Other incoming data is dropped, replayed later or passed to the
 * base handler, depending on service discovery and descriptor state. Outgoing frames go through
 * the base queue in one of three ways: whole on the ack characteristic, in chunks with a two-byte
 * header and optional checksum on the write characteristic, or in plain 20-byte chunks on the
 * other write characteristic.
 */
package com.calrovia.android.ble.core.protocol;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.BleConstants;
import com.calrovia.android.ble.core.serializer.link.Packet;
import com.calrovia.android.ble.core.serializer.link.PacketHandler;
import com.calrovia.android.ble.core.utils.ArrayUtils;
import com.calrovia.android.ble.core.utils.HexUtils;
import com.calrovia.android.ble.core.utils.ListUtils;
import com.calrovia.android.ble.core.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PacketLayer extends PacketHandler<DataFrame, Frame/*数据包*/, WifiDevice> {

    /**
     * The pending 150 ms replay of a packet that arrived while descriptors were still being
     * enabled; only the latest replay is kept.
     */
    private Disposable subscription;

    public PacketLayer(WifiDevice owner) {
        super(owner);
    }


    @Override
    public int getTotalLength(int currentLength, Packet rawPacket) {
        return currentLength;
    }

    @SuppressLint("CheckResult")
    @Override
    public boolean interceptorAccept(WifiDevice owner, byte[] value, UUID uuid) {
        // Replies on the ack characteristic are consumed with no further handling.
        if (uuid.equals(BleConstants.DEVICE_A6_REPLY_ACK_UUID.getUuid())) {

            return true;
        }
        // Data on the receive characteristic skips the base handler and goes straight to the hex
        // reassembly below.
        if (uuid.equals(BleConstants.CHARACTERISTIC_RX_UUID.getUuid())) {
            receiveBytes(value);

            return true;
        }

        List waitForEnables = owner.getBluetoothGattAttributes().getWaitForEnables();

        // Anything that arrives before service discovery is logged and dropped.
        if (!owner.isServiceDiscovered()) {
            Logger.i("还未发现服务就收到登录包");
            return true;
        }
        if (waitForEnables != null && !waitForEnables.isEmpty()) {
            ConnectionState connectionState = owner.getConnectionState();
            // While descriptors are still waiting to be enabled, the packet is replayed through
            // acceptData after 150 ms and replaces any earlier pending replay; in other connection
            // states it is dropped.
            if (connectionState == ConnectionState.CONNECT_GATT || connectionState == ConnectionState.CONNECTED) {
                Logger.i("通道未完成, 延迟接收包， 重新发送");
                if (subscription != null && !subscription.isDisposed()) {
                    subscription.dispose();
                }
                subscription = Observable.timer(150, TimeUnit.MILLISECONDS).subscribe(aLong -> acceptData(owner, value, uuid));
                return true;
            }
            return true;
        }
        return super.interceptorAccept(owner, value, uuid);
    }

    /**
     * Received bytes not yet dispatched, two hex characters per byte; the first eight characters
     * are the four-byte header of the next frame.
     */
    private String hexBuffer = "";//待解析数据
    /**
     * Full size in bytes of the frame at the head of hexBuffer, header included, or 0 while that
     * header has not fully arrived.
     */
    private int pendingLength; //需要接收的长度

    private void receiveBytes(byte[] data) {
        String source = HexUtils.byte2hexString(data);
        Logger.i("source:" + source);


        String deviceWrapData = "";
        // 入参转化为16进制, 并拼接到缓冲字符串后
        deviceWrapData = hexBuffer + source;
        hexBuffer = deviceWrapData;
        // Reading the header again while pendingLength is already set gives the same value,
        // because the head of the buffer has not changed.
        if (hexBuffer.length() >= 8) {
            parseLength();
        }
        // Dispatches every complete frame in the buffer and leaves a partial frame buffered for
        // later, so one notification may carry several frames or only part of one.
        while (true) {
            if (pendingLength == 0) {
                break;
            }
            if (hexBuffer.length() >= pendingLength * 2) {
                String resultData = hexBuffer.substring(0, pendingLength * 2);
                Logger.i("resultData:" + resultData);
                dispatchCommand(resultData);

                // Removes the dispatched frame, then reads the next header if at least four bytes
                // remain.
                hexBuffer = hexBuffer.substring(pendingLength * 2);
                pendingLength = 0;
                if (hexBuffer.length() >= 8) {
                    parseLength();
                } else {
                    break;
                }
            } else {
                break;
            }
        }
    }

    private void parseLength() {
        // 读取长度
        byte[] bytes = HexUtils.hexStringToBytes(hexBuffer.substring(0, 8));
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN); //转换为 小端序
        // Bytes 2 and 3 are an unsigned little-endian body length; header 01 10 00 00 gives 0 + 4
        // = 4 bytes, and 00 10 20 00 gives 32 + 4 = 36.
        pendingLength = (b.getShort(2) & 0xffff) + 4; // 4 是头部大小 4字节
        b.clear();
    }

    private void dispatchCommand(String resultData) {
        Logger.i(resultData);
        byte[] bytes = HexUtils.hexStringToBytes(resultData);
        ByteBuffer allocate = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        // The first two bytes are the command code, little-endian and unsigned. The whole frame,
        // header included, is handed to the command, and an unmatched code goes to UNKNOWN, whose
        // process does nothing.
        int cmdInt = allocate.getShort() & 0xffff;
        WifiCommand wifiCommand = WifiCommand.fromCmd(cmdInt);
        wifiCommand.process(owner, bytes);
    }

    @Override
    public void onReceiveFullPackage(Frame packet, UUID fromCharacteristic) {
        // Every full packet that the base handler assembles is answered with an ack frame.
        writeValue(Frame.createAck(), null);
    }

    @Override
    public void afterAccept(WifiDevice owner, Frame command) {
    }

    @Override
    public void writeValue(Frame packet, CountDownLatch latch) {
        BluetoothGattCharacteristic writeCharacteristic;
        // Ack frames go out in one piece on the ack characteristic; all other frames are split for
        // the write characteristic.
        if (packet.isAckFrame()) {
            writeCharacteristic = owner.getDeviceInfo().getDeviceType().getAckUuid(owner);
        } else {
            writeCharacteristic = owner.getDeviceInfo().getDeviceType().getWriteCharacteristicUuid(owner);
        }
        if (packet.isAckFrame()) {
            DataFrame frame1 = new DataFrame();
            frame1.setPayload(packet.getPayload());
            super.enqueue(new WriteRequest(writeCharacteristic, ListUtils.newArrayList(frame1), packet.getBasicCommand(), latch));
        } else {
            byte[] packetData = packet.getPayload();
            // 计算校验码
            byte[] crc32 = HexUtils.get_crc32_string(packetData);
            // 判断是否需要拼接校验码
            final boolean concatCrc = packetData.length > mtu - 2; //(如果包长大于mtu-2, 则拼接校验码)
            // Each chunk carries mtu - 2 bytes of data; with mtu 23, a 21-byte payload is sent
            // without a checksum and a 22-byte payload gets one.
            if (concatCrc) packetData = ArrayUtils.concat(packetData, crc32);

            // 获取拆包数量
            int size = (packetData.length + (mtu - 2) - 1) / (mtu - 2);

            // The chunk count above is a ceiling division; with mtu 23, a 15-byte payload makes
            // one chunk and 43 bytes (payload plus checksum) make three.
            List<Packet> dataFrames = new ArrayList<>();

            // 拆包
            for (int i = 0; i < size; i++) {
                DataFrame dataFrame = new DataFrame();
                // The upper four bits hold the chunk count and the lower four the index, so the
                // first of three chunks starts with 0x30 and the last with 0x32.
                byte frame = (byte) ((0xff & size << 4) | (0xff & i)); //合并拆包数,和序号
                // The last chunk takes whatever is left; for 43 bytes in 21-byte chunks the
                // lengths are 21, 21 and 1.
                int length = Math.min(packetData.length - (i * (mtu - 2)), mtu - 2); // 获取单个拆包的长度
                byte[] itemPayload = new byte[length + 2]; // 拆包最终字节序列
                itemPayload[0] = frame; //拆包头
                itemPayload[1] = (byte) length; //拆包长度
                System.arraycopy(packetData, i * (mtu - 2), itemPayload, 2, length); //截取对应的拆包内容
                dataFrame.setPayload(itemPayload); //设置拆包内容
                dataFrames.add(dataFrame); // 添加到集合
            }
            super.enqueue(new WriteRequest(writeCharacteristic, dataFrames, packet.getBasicCommand(), latch));
        }
    }


    /**
     * 向其他写特征发送数据, 每包最多20字节
     */

    public void writeValueForWifiCharacteristics(Frame frame) {
        // Unlike writeValue, this adds no chunk header or checksum and passes no latch; a 45-byte
        // payload becomes chunks of 20, 20 and 5.
        BluetoothGattCharacteristic otherWriteCharacteristic = owner.getDeviceInfo().getDeviceType().getOtherWriteCharacteristic(owner);
        List<Packet> dataFrames = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(frame.getPayload());
        while (buffer.hasRemaining()) {
            byte[] data = new byte[Math.min(20, buffer.limit() - buffer.position())];
            buffer.get(data);
            DataFrame dataFrame = new DataFrame();
            dataFrame.setPayload(data);
            dataFrames.add(dataFrame);
        }
        enqueue(new WriteRequest(otherWriteCharacteristic, dataFrames, frame.getBasicCommand(), null));
    }

}
