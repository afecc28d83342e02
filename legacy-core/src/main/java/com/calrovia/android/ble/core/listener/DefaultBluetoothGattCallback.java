/*
 * Handles the GATT callbacks for one BleDevice and turns them into state changes on that device
 * and on its static request queue. A connect starts service discovery. A disconnect closes the
 * gatt where needed, drops the current request, and then either reconnects or advances the queue
 * on a new thread. Discovered services rebuild the attribute table and reach the connect emitter.
 * Reads feed device info and trigger authorization checks, notifications go to the serializer
 * chosen by service UUID, and write and descriptor callbacks step the attribute table's sequences.
 * A five-second timer re-enables notifications when no login package arrives, up to a retry limit.
 */
package com.calrovia.android.ble.core.listener;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.BluetoothClient;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.serializer.CharacteristicUuid;
import com.calrovia.android.ble.core.serializer.ISerializer;
import com.calrovia.android.ble.core.serializer.ProtocolType;
import com.calrovia.android.ble.core.serializer.ServiceUuid;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.Log;
import com.calrovia.android.ble.core.validation.DeviceAuthorizationValidation;
import com.calrovia.android.ble.core.valueobject.BluetoothGattAttributes;
import com.calrovia.android.ble.core.valueobject.DeviceInfoUUID;
import com.calrovia.android.ble.core.workflow.Workflow;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class DefaultBluetoothGattCallback extends BluetoothGattCallback {

    private BleDevice bleDevice;

    /**
     * Because the check is greater-than, RESET runs on the descriptor write that sees the count at
     * 6, after six timer retries.
     */
    private static final int MAX_NOTIFY_RETRY_COUNT = 5;

    /**
     * Incremented only by the timer retry; cleared only when the limit triggers RESET.
     */
    private int notifyRetryCount;

    /**
     * Pending five-second login check. Any characteristic change or write cancels it, and each
     * qualifying descriptor write replaces it.
     */
    private Disposable notifyDisposable;

    public DefaultBluetoothGattCallback(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
            Log.i("ble system connected");
            bleDevice.setSystemConnected(true);
            // Discovery finishes in onServicesDiscovered. CONNECT_GATT is set only when the
            // discovery request was accepted.
            boolean discoverServiceResult = gatt.discoverServices();
            if (discoverServiceResult) {
                bleDevice.updateConnectStatus(ConnectionState.CONNECT_GATT);
            } else {
                // If discovery cannot start, the gatt is closed, the current request is dropped and
                // the queue advanced on a new thread.
                gatt.disconnect();
                gatt.close();
                bleDevice.setGatt(null);
                bleDevice.setSystemConnected(false);
                bleDevice.updateConnectStatus(ConnectionState.DISCONNECTED);
                BleDevice.doRemoveCurrentRequest(bleDevice);
                // The next request starts on a fresh thread, not on this callback's thread.
                Observable.create(emitter -> BleDevice.doNextRequest(null)).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe();
                Log.e("discover services fail");
            }
        } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            Log.i("ble system disconnected");
            // Read before being cleared, so the branches below can tell a lost live link from a
            // connect attempt that never succeeded.
            boolean isSystemConnected = bleDevice.isSystemConnected();
            bleDevice.setSystemConnected(false);
            bleDevice.updateConnectStatus(ConnectionState.DISCONNECTED);
            bleDevice.setReceivedLoginPackage(false);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("gatt error: " + "status = " + status + ", "
                        + " gatt = " + gatt);
            }
            if (!isSystemConnected) {// 如果之前没有连接上
                Log.i("连接超时：mac = " + gatt.getDevice().getAddress() + ", gatt = " + gatt);
                gatt.close();
                bleDevice.setGatt(null);
                BleDevice.doRemoveCurrentRequest(bleDevice);
                // The queue advances first. After 5000 ms, CONNECT_DEVICE is retried unless the
                // user has disconnected in the meantime.
                Observable.create(emitter -> {
                    BleDevice.doNextRequest(null);
                    Observable.timer(5000L, TimeUnit.MILLISECONDS).subscribe(tick -> {
                        if (!bleDevice.isUserDisconnect()) {// 如果不是主动断开连接,继续连接
                            bleDevice.process(Workflow.CONNECT_DEVICE, null);
                        }
                    });
                }).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe();
                // Returning skips the branch below, which would otherwise clear initConnect and
                // advance the queue a second time.
                return;
            }
            if (bleDevice.isUserDisconnect()) {// 如果用户主动断开连接,
                BleDevice.operationInProgress = true;
                // Only a user disconnect closes the gatt and clears it from the device; a lost
                // link keeps the gatt object.
                gatt.close();
                bleDevice.setGatt(null);
                Log.i("用户主动断开连接：mac = " + gatt.getDevice().getAddress() + ", gatt = " + gatt);
            } else {
                BleDevice.operationInProgress = true;
                Log.i("连接丢失：mac = " + gatt.getDevice().getAddress() + ", gatt = " + gatt);
            }
            BleDevice.operationInProgress = false;
            // A link that was live and is flagged as an initial connect reconnects. Otherwise the
            // flag is cleared and the queue advances on a new thread.
            if (isSystemConnected && bleDevice.isInitConnect()) {
                bleDevice.process(Workflow.CONNECT_DEVICE, null);
            } else {
                bleDevice.setInitConnect(false);
                Observable.create(emitter -> BleDevice.doNextRequest(null)).subscribeOn(Schedulers.newThread()).observeOn(Schedulers.newThread()).subscribe();
            }
        } else {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e("gatt error: " + "status = " + status + ", gatt = " + gatt);
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Status is not checked. The attribute table is built on the first discovery and refreshed
        // from this gatt afterwards, then the gatt is pushed to the connect emitter.
        super.onServicesDiscovered(gatt, status);
        Log.i("onServicesDiscovered");
        // Clears the login flag, so the timer check after enabling waits for a new login package.
        bleDevice.setReceivedLoginPackage(false);
        if (bleDevice.getBluetoothGattAttributes() == null) {
            bleDevice.setBluetoothGattAttributes(new BluetoothGattAttributes(gatt));
        } else {
            bleDevice.getBluetoothGattAttributes().refresh(gatt);
        }
        bleDevice.getConnectEmitter().onNext(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Each read is stored through its matching DeviceInfoUUID, then the attribute table issues
        // the next read. Reading the model number also runs authorization, and any result other
        // than SUCCESS disconnects and ends the read chain.
        Log.i("onCharacteristicRead");
        // 读取到Model Number时校验授权，失败则断开连接
        DeviceInfoUUID infoUUID = DeviceInfoUUID.fromUuid(characteristic.getUuid());
        if (infoUUID != null) {
            infoUUID.onRead(bleDevice, characteristic.getValue());
        }
        if (infoUUID == DeviceInfoUUID.MODEL_CHARACTERISTIC_UUID) {
            AuthorizationResult authorizationResult = null;
            try {
                // A validation exception leaves the result null, which counts as a failure below.
                authorizationResult = DeviceAuthorizationValidation.validate(bleDevice.getDeviceInfo());
            } catch (Exception e) {
                Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
            if (authorizationResult != AuthorizationResult.SUCCESS) {
                try {
                    bleDevice.disconnect();
                    bleDevice.updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
                    // The bind receiver hears of the failure only while a bind is in progress.
                    if (bleDevice.getBindReceiver() != null && bleDevice.isBindProcess()) {
                        bleDevice.getBindReceiver().onReceiveBindState(BindState.AUTHORIZATION_FAILED);
                    }
                } catch (Exception e) {
                    Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
                }
                return;
            }
        }
        // Reached for every characteristic that passes, including ones with no DeviceInfoUUID, so
        // the read chain keeps going.
        bleDevice.getBluetoothGattAttributes().read();
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Any notification cancels the pending login check. The payload is then routed by its
        // service UUID to the device's serializer and dropped when none is registered.
        super.onCharacteristicChanged(gatt, characteristic);
        if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
            notifyDisposable.dispose();
        }
        ServiceUuid sUuid = ServiceUuid.fromUuid(characteristic.getService().getUuid());
        ISerializer serializer = bleDevice.getSerializer(sUuid);
        if (serializer != null) {
            serializer.deSerializer(characteristic);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
            notifyDisposable.dispose();
        }
        Log.i("onCharacteristicWrite ==>" + DataUtils.byte2hex(characteristic.getValue()));
        // When doNextWrite(false) reports finished on an A5-protocol device, the COMMON_SETTINGS
        // workflow starts.
        boolean finished = bleDevice.getBluetoothGattAttributes().doNextWrite(false);
        if (finished && bleDevice.getDeviceInfo().getProtocolType() == ProtocolType.A5) {
            bleDevice.process(Workflow.COMMON_SETTINGS, null);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Logging failures are caught so the enable logic below still runs.
        try {
            UUID characteristicUUID = descriptor.getCharacteristic().getUuid();
            Log.i("notify================>characteristic: " + characteristicUUID.toString() + " status :" + status);
        } catch (Exception e) {
            Log.i("on descriptor write has exception >>" + e.getMessage());
        }

        // When enable() returns false, a five-second login check is armed outside a bind, and
        // REQUEST_DEVICE_ID runs either way.
        if (!bleDevice.getBluetoothGattAttributes().enable()) {
            try {
                if (!bleDevice.isBindProcess()) {
                    if (notifyDisposable != null && !notifyDisposable.isDisposed()) {
                        notifyDisposable.dispose();
                    }
                    // Past the limit, the counter is cleared and RESET runs instead of arming a
                    // timer or requesting the device ID.
                    if (notifyRetryCount > MAX_NOTIFY_RETRY_COUNT) {
                        notifyRetryCount = 0;
                        bleDevice.process(Workflow.RESET, null);
                        return;
                    }
                    // After 5 s, if no login package has arrived and Bluetooth is still on, the
                    // attributes are refreshed from this gatt and enabling restarts, counting one
                    // retry.
                    notifyDisposable = Observable.timer(5, TimeUnit.SECONDS)
                            .subscribe(tick -> {
                                if (!bleDevice.isReceivedLoginPackage() && BluetoothClient.getClient().isBluetoothEnabled()) {
                                    Log.i("使能通道后,未收到登录包, 重新使能 >>");
                                    bleDevice.getBluetoothGattAttributes().refresh(gatt);
                                    bleDevice.getBluetoothGattAttributes().enable();
                                    notifyRetryCount++;
                                }

                            });
                }
                bleDevice.process(Workflow.REQUEST_DEVICE_ID, null);
            } catch (Exception e) {
                Log.e(e, Optional.ofNullable(e.getMessage()).orElse(""));
            }
        }
        // Regardless of the enable result, a descriptor write on the standard heart rate
        // measurement characteristic counts down the settings latch when one is set.
        if (CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().equals(descriptor.getCharacteristic().getUuid()) && bleDevice.getSettingCountDownLatch() != null) {
            bleDevice.getSettingCountDownLatch().countDown();
        }
    }
}
