/*
 * Link layer for the A6 scale: it screens incoming notifications, reassembles Wi-Fi replies from
 * the RX characteristic, and splits outgoing A6TLFrame payloads into frames. Wi-Fi bytes build up
 * as hex text in wifiCache, and targetLength holds the size of the packet at its head; complete
 * packets are cut off in order and handed to BleWifiCommand. writeValue sends protocol frames,
 * while writeValueForWifiCharacteristics sends raw chunks to the Wi-Fi service.
 */
package com.calrovia.android.ble.device.fatscale.a6;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.protocol.LLFrame;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;
import com.calrovia.android.ble.core.util.ByteArrayUtils;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.device.fatscale.enums.CharacteristicUuid;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class A6LLayer extends LLayer<A6LLFrame, A6TLFrame, A6Peripheral> {
    /**
     * Byte length of the packet at the head of wifiCache, header included; 0 means not yet known.
     */
    private int targetLength;
    /**
     * Hex text of received Wi-Fi bytes not yet decoded, two characters per byte.
     */
    private String wifiCache = "";
    /**
     * Pending delayed redelivery; a newer packet disposes it before scheduling its own.
     */
    private Disposable resendDisposable;

    public A6LLayer(final A6Peripheral peripheral) {
        super(peripheral);
    }

    @SuppressLint("CheckResult")
    @Override
    public boolean interceptorAccept(final A6Peripheral peripheral, final byte[] data, final UUID characteristicUuid) {
        // Packets on the ack characteristic are consumed here and never reach the base class.
        if (characteristicUuid.equals(CharacteristicUuid.DEVICE_A6_REPLY_ACK_UUID.getUuid())) {
            return true;
        }
        if (characteristicUuid.equals(CharacteristicUuid.CHARACTERISTIC_RX_UUID.getUuid())) {
            handlerWifiCommand(data);
            return true;
        }
        List<BluetoothGattCharacteristic> waitForEnables = peripheral.getBluetoothGattAttributes().getWaitForEnables();
        if (!peripheral.isServiceDiscovered()) {
            Log.i(EventType.NOR, peripheral.getId(), "还未发现服务就收到登录包");
            return true;
        }
        // While characteristics still wait to be enabled, the packet is retried through acceptData
        // after 150 ms, but only in CONNECT_GATT or CONNECTED; in other states it is dropped.
        if (waitForEnables != null && !waitForEnables.isEmpty()) {
            if (peripheral.getConnectionState() != ConnectionState.CONNECT_GATT && peripheral.getConnectionState() != ConnectionState.CONNECTED) {
                return true;
            }
            Log.i(EventType.NOR, peripheral.getId(), "通道未完成, 延迟接收包， 重新发送");
            if (resendDisposable != null && !resendDisposable.isDisposed()) {
                resendDisposable.dispose();
            }
            resendDisposable = Observable.timer(150, TimeUnit.MILLISECONDS).subscribe(tick -> acceptData(peripheral, data, characteristicUuid));
            return true;
        }
        return super.interceptorAccept(peripheral, data, characteristicUuid);
    }

    /**
     * A6设备返回的数据比较大，一次返回的数据包可能只是一部分包，
     * 因此，需要先解析长度，缓存拼接后再解析
     *
     * @param data 下位机传回的信息
     */
    private void handlerWifiCommand(byte[] data) {
        String content = DataUtils.byte2hexString(data);

        Log.i(EventType.BLE, peripheral.getId(), "source:" + content);
        wifiCache += (content);
        if (wifiCache.length() >= 8) {
            calculateTargetLength();
        }
        // Cuts every complete packet off the front. Example: the cache holds header 01000500, then
        // 5 body bytes and 2 extra bytes; length 5 gives targetLength 9, so 18 hex chars are
        // decoded and 4 remain, fewer than 8, so the loop stops until more data arrives.
        while (targetLength != 0 && wifiCache.length() >= targetLength * 2) {
            String resultData = wifiCache.substring(0, targetLength * 2);
            decodeWifiPackage(resultData);
            wifiCache = wifiCache.substring(targetLength * 2);
            targetLength = 0;
            if (wifiCache.length() < 8) {
                break;
            }
            calculateTargetLength();
        }
    }

    private void calculateTargetLength() {
        byte[] data = DataUtils.hexStringToBytes(wifiCache.substring(0, 8));
        ByteBuffer rxBuffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // Bytes 2 and 3 of the header hold the body length little-endian; adding the 4 header
        // bytes gives the full packet size, so 05 00 gives 9.
        targetLength = (rxBuffer.getShort(2) & 0xFFFF) + 4;
    }

    private void decodeWifiPackage(String resultData) {
        byte[] data = DataUtils.hexStringToBytes(resultData);
        final ByteBuffer bf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The command is the first two bytes little-endian, and the whole packet, header included,
        // goes to the handler it selects.
        int cmd = bf.getShort() & 0xFFFF;
        BleWifiCommand.fromCmd(cmd).process(peripheral, data);
    }


    @Override
    public void onReceiveFullPackage(A6TLFrame a6TLFrame, UUID uuid) {
        // Each fully reassembled package is answered with an ack frame, whatever its command.
        A6TLFrame ack = A6TLFrame.createAck();
        writeValue(ack, null);
    }

    public int getTotalLength(int dataLength, LLFrame headerFrame, UUID uuid) {
        return dataLength;
    }

    @Override
    public void afterAccept(final A6Peripheral peripheral, final A6TLFrame frame) {
    }


    @Override
    public void writeValue(final A6TLFrame tlFrame, final CountDownLatch countDownLatch) {
        final BluetoothGattCharacteristic bluetoothGattCharacteristic;
        // Ack frames go to the write-without-response characteristic as one unsplit frame carrying
        // the TL payload as is, with no header; others use the write characteristic.
        if (tlFrame.isAckFrame()) {
            bluetoothGattCharacteristic = peripheral.getWriteNoResponseCharacteristic(A6Service.PROTOCOL);
        } else {
            bluetoothGattCharacteristic = peripheral.getWriteCharacteristic(A6Service.PROTOCOL);
        }
        if (tlFrame.isAckFrame()) {
            A6LLFrame a6LLFrame = new A6LLFrame();
            a6LLFrame.setPayload(tlFrame.getPayload());
            final CommandCache commandCache = new CommandCache(bluetoothGattCharacteristic, ArrayListUtil.newArrayList(a6LLFrame), tlFrame.getBasicCommand(), countDownLatch);
            super.writeCommand(commandCache);
            return;
        }

        byte[] payload = tlFrame.getPayload();
        byte[] crc = DataUtils.get_crc32_string(payload);
        // The CRC is appended only when the payload does not fit in one frame; each frame carries
        // at most mtu - 2 payload bytes after its two header bytes.
        if (payload.length > mtu - 2) {
            payload = ByteArrayUtils.concat(payload, crc);
        }
        // Ceiling division: with mtu 20, a 36-byte payload gives 2 frames and a 10-byte payload
        // gives 1.
        int frameCount = payload.length / (mtu - 2) + (payload.length % (mtu - 2) > 0 ? 1 : 0);
        List<LLFrame> llFrames = new ArrayList<>();
        for (int i = 0; i < frameCount; i++) {
            final A6LLFrame a6LLFrame = new A6LLFrame();
            // The high nibble is the frame count and the low nibble the index, so two frames get
            // 0x20 and 0x21; each nibble holds 0 to 15.
            byte sign = (byte) (0xFF & (frameCount << 4) | (0xFF & i));
            // The last frame takes whatever remains, for example 36 - 18 = 18 bytes with mtu 20.
            byte len = (byte) Math.min(payload.length - i * (mtu - 2), mtu - 2);
            byte[] dest = new byte[len + 2];
            dest[0] = sign;
            dest[1] = len;
            System.arraycopy(payload, i * (mtu - 2), dest, 2, len);
            a6LLFrame.setPayload(dest);
            llFrames.add(a6LLFrame);
        }
        final CommandCache commandCache = new CommandCache(bluetoothGattCharacteristic, llFrames, tlFrame.getBasicCommand(), countDownLatch);
        super.writeCommand(commandCache);
    }

    public void writeValueForWifiCharacteristics(final A6TLFrame tlFrame) {
        final BluetoothGattCharacteristic bluetoothGattCharacteristic = peripheral.getWriteCharacteristic(A6Service.WIFI);
        List<LLFrame> a6LLFrames = new ArrayList<>();
        ByteBuffer wrap = ByteBuffer.wrap(tlFrame.getPayload());
        while (wrap.hasRemaining()) {
            // Chunks of at most 20 bytes, with no header and no latch; a 45-byte payload becomes
            // 20, 20 and 5.
            byte[] bytes = new byte[Math.min(20, wrap.limit() - wrap.position())];
            wrap.get(bytes);
            A6LLFrame a6LlFrame = new A6LLFrame();
            a6LlFrame.setPayload(bytes);
            a6LLFrames.add(a6LlFrame);
        }
        final CommandCache commandCache = new CommandCache(bluetoothGattCharacteristic, a6LLFrames, tlFrame.getBasicCommand(), null);
        super.writeCommand(commandCache);
    }
}
