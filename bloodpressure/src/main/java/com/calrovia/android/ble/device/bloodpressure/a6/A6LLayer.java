/*
 * Link layer for the A6 blood pressure protocol. It screens incoming notifications before the base
 * class handles them, answers each fully received transport frame with an ack, and splits outgoing
 * transport frames into link frames that it queues through writeCommand. Ack frames go out whole
 * on the write-without-response characteristic. Data frames go out in chunks, with a CRC added
 * when needed, on the write characteristic.
 */
package com.calrovia.android.ble.device.bloodpressure.a6;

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
import com.calrovia.android.ble.device.bloodpressure.enums.CharacteristicUuid;
// The A6 link frame is the same for the fat scale and this monitor.
import com.calrovia.android.ble.device.fatscale.a6.A6LLFrame;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class A6LLayer extends LLayer<A6LLFrame, A6TLFrame, A6Peripheral> {
    public A6LLayer(A6Peripheral peripheral) {
        super(peripheral);
    }


    @Override
    @SuppressLint("CheckResult")
    public boolean interceptorAccept(A6Peripheral peripheral, byte[] datas, UUID uuid) {
        // Data on the ack-reply or RX characteristic returns true here, before any state check
        // runs.
        if (uuid.equals(CharacteristicUuid.DEVICE_A6_REPLY_ACK_UUID.getUuid())) {
            return true;
        }
        if (uuid.equals(CharacteristicUuid.CHARACTERISTIC_RX_UUID.getUuid())) {
            return true;
        }
        // Every early return below also yields true, so only data arriving after discovery with no
        // characteristics pending enable reaches super.interceptorAccept.
        List<BluetoothGattCharacteristic> waitForEnables = peripheral.getBluetoothGattAttributes().getWaitForEnables();
        if (!peripheral.isServiceDiscovered()) {
            Log.i(EventType.NOR, peripheral.getId(), "还未发现服务就收到登录包");
            return true;
        }
        // Characteristics still waiting to be enabled mean setup is unfinished. In the
        // CONNECT_GATT or CONNECTED state the data is retried, and in any other state it returns
        // true with no retry.
        if (waitForEnables != null && !waitForEnables.isEmpty()) {
            if (peripheral.getConnectionState() == ConnectionState.CONNECT_GATT || peripheral.getConnectionState() == ConnectionState.CONNECTED) {
                Log.i(EventType.NOR, peripheral.getId(), "通道未完成, 延迟接收包， 重新发送");
                // Only one retry is kept: a newer packet cancels the pending timer, so the earlier
                // packet is not retried.
                if (resendDisposable != null && !resendDisposable.isDisposed()) {
                    resendDisposable.dispose();
                }
                // Notifications not yet fully enabled: retry accepting the data shortly
                resendDisposable = Observable.timer(150, TimeUnit.MILLISECONDS).subscribe(disposable -> {
                    acceptData(peripheral, datas, uuid);
                });
                return true;
            } else {
                return true;
            }
        }
        return super.interceptorAccept(peripheral, datas, uuid);
    }


    /**
     * Holds the pending 150 ms retry from interceptorAccept so that the next early packet can
     * cancel it.
     */
    private Disposable resendDisposable;

    @Override
    public void onReceiveFullPackage(A6TLFrame a6TLFrame, UUID characteristicUuid) {
        // Every completed transport frame gets the fixed ack from A6TLFrame.createAck, written
        // with no latch.
        A6TLFrame ack = A6TLFrame.createAck();
        writeValue(ack, null);
    }


    public int getTotalLength(int totalLength, LLFrame firstFrame, UUID uuid) {
        return totalLength;
    }


    @Override
    public void afterAccept(A6Peripheral peripheral, A6TLFrame lFrame) {

    }

    @Override
    public void writeValue(A6TLFrame tlFrame, CountDownLatch countDownLatch) {
        BluetoothGattCharacteristic messageCharacteristic = null;
        // An ack is sent as one link frame carrying the raw payload, with no header bytes.
        if (tlFrame.isAckFrame()) {
            messageCharacteristic = peripheral.getWriteNoResponseCharacteristic(A6Service.PROTOCOL);
        } else {
            messageCharacteristic = peripheral.getWriteCharacteristic(A6Service.PROTOCOL);
        }
        if (tlFrame.isAckFrame()) {
            A6LLFrame a6LLFrame = new A6LLFrame();
            a6LLFrame.setPayload(tlFrame.getPayload());
            CommandCache commandCache = new CommandCache(messageCharacteristic, ArrayListUtil.newArrayList(new LLFrame[]{a6LLFrame}), tlFrame.getBasicCommand(), countDownLatch);
            super.writeCommand(commandCache);
        } else {
            byte[] payload = tlFrame.getPayload();
            // The CRC is appended only when the payload needs more than one link frame. A payload
            // of exactly mtu - 2 bytes goes out as a single frame without it.
            byte[] crc32Data = DataUtils.get_crc32_string(payload);
            if (payload.length > mtu - 2) {
                payload = ByteArrayUtils.concat(payload, crc32Data);
            }
            // Each link frame spends two bytes on header and length, leaving mtu - 2 data bytes,
            // and count rounds up. For example, with mtu 20 and 40 bytes after the CRC, 40 / 18 =
            // 2, plus 1 for the remainder of 4, gives 3 frames.
            int count = payload.length / (mtu - 2) + (payload.length % (mtu - 2) > 0 ? 1 : 0);
            List<LLFrame> llFrames = new ArrayList<>();
            // Count and index each fit in a nibble only up to 15. A count of 16 shifts to 0x100,
            // which the 0xff mask turns into 0.
            for (int i = 0; i < count; i++) {
                A6LLFrame a6LLFrame = new A6LLFrame();
                // High nibble: frame count, low nibble: frame index
                byte header = (byte) (0xff & count << 4 | 0xff & i);
                // The last frame takes the remainder. In the 3-frame example the lengths are 18,
                // 18 and 4, with headers 0x30, 0x31 and 0x32.
                byte len = (byte) Math.min(payload.length - i * (mtu - 2), mtu - 2);
                byte[] dest = new byte[len + 2];
                dest[0] = header;
                dest[1] = len;
                System.arraycopy(payload, i * (mtu - 2), dest, 2, len);
                a6LLFrame.setPayload(dest);
                llFrames.add(a6LLFrame);
            }
            CommandCache commandCache = new CommandCache(messageCharacteristic, llFrames, tlFrame.getBasicCommand(), countDownLatch);
            super.writeCommand(commandCache);
        }
    }
}
