/*
 * Connection whose writes go through its own SkipRopeLayer. A failed descriptor write sends a time
 * sync packet. While binding, the bind outcome depends on whether that write's latch is released
 * within 3 seconds; otherwise the connection is marked CONNECTED at once. Config writes are
 * wrapped by SkipRopePacket and passed on with the caller's latch.
 */
package com.calrovia.android.ble.core.skiprope;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.utils.ByteUtils;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.AbstractConfig;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SkipRopeDevice extends DeviceConnection<SkipRopeLayer> {
    public SkipRopeDevice(ScanResult scanResult) {
        super(scanResult);
        layer = new SkipRopeLayer(this);
    }

    public SkipRopeDevice(String macAddress) {
        super(macAddress);
        layer = new SkipRopeLayer(this);
    }

    public SkipRopeDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        super(bluetoothDevice, rssi, scanRecord);
        layer = new SkipRopeLayer(this);
    }

    @Override
    @SuppressLint("CheckResult")
    protected void onDescriptorWriteFailed(BluetoothGattDescriptor descriptor) {
        SkipRopePacket request = new SkipRopePacket();
        request.setCommand(SkipRopeCommand.SYNC_TIME);
        // The body is 8 bytes: the SYNC_TIME value 0x80, then 0x05, the current Unix seconds and
        // the short 80. All are written high byte first, since this buffer keeps ByteBuffer's
        // default big-endian order.
        int seconds = (int) (System.currentTimeMillis() / 1000);
        ByteBuffer sendBuffer = ByteBuffer.allocate(8)
                .put((byte) 0x80).put((byte) 0x05).putInt(seconds) // sync time
                .putShort((short) 80);
        int crc = 0;
        // flip rewinds to the start with limit 8. Without it the loop would see no remaining bytes
        // and the sum would stay 0.
        sendBuffer.flip();
        while (sendBuffer.hasRemaining()) {
            int self = ByteUtils.toInt(sendBuffer.get());
            crc += self;
        }
        request.setTotalFrame(1);
        // A 4-byte header of FC A0 and the low 16 bits of the sum comes before the body, giving 12
        // bytes, which fit in the single 20-byte frame set just above.
        request.setPayload(ByteBuffer.allocate(4 + sendBuffer.limit())
                .put((byte) 0xFC).put((byte) 0xA0).putShort((short) (crc & 0xFFFF)).put(sendBuffer.array()).array());
        if (binding) {
            // The latch travels with the write, while an io thread waits up to 3 seconds for it.
            // If it is released, the thread reports BIND_SUCCESS and sets CONNECTED; otherwise it
            // reports FAILED. The bind receiver is called on the main thread.
            CountDownLatch check = new CountDownLatch(1);
            Observable.create(emitter -> {
                if (check.await(3, TimeUnit.SECONDS)) {
                    emitter.onNext(BindState.BIND_SUCCESS);
                    updateConnectStatus(ConnectionState.CONNECTED);
                } else {
                    emitter.onNext(BindState.FAILED);
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(state -> {
                        getBindReceiver().onReceiveBindState((BindState) state);
                    });
            layer.writeValue(request, check);
        } else {
            updateConnectStatus(ConnectionState.CONNECTED);
            layer.writeValue(request, null);
        }
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch response) {
        SkipRopePacket request = new SkipRopePacket();
        request.setCommand((SkipRopeCommand) config.getCommand());
        request.wrapBytes(config.createBuffer());
        request.setAckFrame(false);
        getlLayer().writeValue(request, response);
    }
}
