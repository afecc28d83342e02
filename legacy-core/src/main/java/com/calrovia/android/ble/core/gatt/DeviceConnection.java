/*
 * Drives one BLE peripheral's GATT connection and relays its data to a packet layer. connect()
 * opens the GATT link, either directly with a timeout or by repeated auto-connect attempts. The
 * Android callbacks then move connectionState onward from CONNECTING while services are
 * discovered, characteristics are read and checked for authorization, and notifications are
 * enabled. Notified values, write completions and MTU changes go to the layer of type S, and
 * decoded measurements reach the registered consumer through notifyMeasureData. Failures and
 * disconnects route through reConnect(), which stops early only after disconnect() has set the
 * disconnecting flag.
 */
package com.calrovia.android.ble.core.gatt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Build;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.BleScanner;
import com.calrovia.android.ble.core.BluetoothStateReceiver;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.status.ConnectionStatusDispatcher;
import com.calrovia.android.ble.core.util.DeviceInfoCache;
import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.auth.AuthorizationValidator;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.HoldingMeasureStore;
import com.calrovia.android.ble.core.serializer.link.PacketHandler;
import com.calrovia.android.ble.core.valueobject.CharacteristicType;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.core.valueobject.GattAttributes;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * S is the packet layer that gets notified values, write completions and MTU updates, and is
 * cleared whenever the link drops.
 */
public abstract class DeviceConnection<S extends PacketHandler> extends BluetoothGattCallback{
    private String address;
    protected DeviceInfo deviceInfo;
    protected BluetoothDevice bluetoothDevice; // 需要通过gatt连接的才有值
    private Disposable discoverTimeout;
    /**
     * Set by disconnect(); while true, connect() does nothing and reConnect() only closes the GATT
     * instead of reconnecting.
     */
    protected boolean disconnecting;
    private DeviceSource deviceSource = DeviceSource.INITIALIZED;
    protected GattAttributes attributes;
    private BindReceiver bindReceiver;
    /**
     * When true, an authorization failure is also reported to the bind receiver.
     */
    protected boolean binding;
    private ConnectionStatusDispatcher connectionStatusListener;
    protected int connectCount = 0; // 记录重连次数

    /**
     * Transitions are compared by enum ordinal in connect(), disconnect() and the auto-connect
     * timer, so the declaration order of ConnectionState matters.
     */
    protected ConnectionState connectionState = ConnectionState.CONNECTION_UNINITIALIZED;
    private Disposable connectTimeout;
    private Disposable autoConnectTimer;
    private Consumer<AbstractMeasureData> consumer;
    private Disposable reconnectTimer;
    protected BluetoothGatt bluetoothGatt;
    private boolean recovery;
    protected S layer;
    /**
     * Reset by every reConnect() and set only after a successful service discovery.
     */
    private boolean serviceDiscovered = false;

    /**
     * update config
     */
    public abstract void updateConfig(AbstractConfig config, CountDownLatch cdl);
    public DeviceConnection(ScanResult device) {
        this.address = device.getDevice().getAddress();
        bluetoothDevice = device.getDevice();
        deviceInfo = new DeviceInfo(device);
    }

    /**
     * Leaves bluetoothDevice null; connect() calls connectGatt on it, so setBluetoothDevice must
     * be called before connecting.
     */
    public DeviceConnection(String address) {
        this.address = address;
        deviceInfo = new DeviceInfo(address);
    }
    public DeviceConnection(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.address = device.getAddress();
        this.bluetoothDevice = device;
        this.deviceInfo = new DeviceInfo(device, rssi, scanRecord);
    }

    @SuppressLint("CheckResult")
    public void connect() {
        // Ignored when Bluetooth is off or the state is already past CONNECTING, so repeated calls
        // during a live link do not open a second GATT.
        if (!BleScanner.getClient().isBluetoothEnabled() || connectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
            return;
        }
        Logger.i("进入连接流程");
        // Checked before the status update so a connection being torn down is not reported as
        // CONNECTING again.
        if (disconnecting) return;
        updateConnectStatus(ConnectionState.CONNECTING);
        if (isAllowAutoConnect()) {
            Logger.i("使用自动连接流程");
            Logger.i(address + " - use auto connect");
            if (autoConnectTimer != null && !autoConnectTimer.isDisposed())
                autoConnectTimer.dispose();
            // Fires at once and then every 3 s, closing the previous GATT before each attempt; the
            // timer is disposed by the next connection-state callback or by disconnect().
            autoConnectTimer = Observable.interval(0, 3000, TimeUnit.MILLISECONDS)
                    .subscribe(i -> {
                        // Retries only while the state is at or before CONNECT_GATT and no
                        // disconnect is in progress.
                        if (!(connectionState.ordinal() > ConnectionState.CONNECT_GATT.ordinal() || disconnecting)) {
                            Logger.i(address + " - interval auto connect");
                            try {
                                if (bluetoothGatt != null)
                                    bluetoothGatt.close();
                                bluetoothGatt = bluetoothDevice.connectGatt(ApplicationContext.context, true, DeviceConnection.this, BluetoothDevice.TRANSPORT_LE);
                                bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                            } catch (Exception e) {
                                Logger.i(e.getMessage());
                                bluetoothGatt = null;
                            }
                        }
                    });
        } else {
            // Counts direct connection attempts; status 133 in onConnectionStateChange resets it
            // to 0.
            connectCount++;
            bluetoothGatt = bluetoothDevice.connectGatt(ApplicationContext.context, false, DeviceConnection.this, BluetoothDevice.TRANSPORT_LE);
            // Blood-pressure devices get 28 s instead of 8 s before the attempt is treated as
            // stalled.
            long timer = 8000;
            if (deviceInfo.getDeviceType() == DeviceType.BloodPressure)
                timer = 28000;
            if (connectTimeout != null && !connectTimeout.isDisposed())
                connectTimeout.dispose();
            // If no callback has moved the state off CONNECTING when the timer fires, the attempt
            // is abandoned through reConnect().
            connectTimeout = Observable.timer(timer, TimeUnit.MILLISECONDS)
                    .subscribe(i -> {
                        if (connectionState == ConnectionState.CONNECTING) reConnect();
                    });
        }
    }

    /**
     * Permanent teardown: timers are cancelled, and the disconnecting flag makes any later
     * reConnect() close the GATT rather than retry.
     */
    @SuppressLint("CheckResult")
    public void disconnect() {
        disconnecting = true;
        try {
            if (connectTimeout != null && !connectTimeout.isDisposed())
                connectTimeout.dispose();
            if (discoverTimeout != null && !discoverTimeout.isDisposed())
                discoverTimeout.dispose();

            if (autoConnectTimer != null && !autoConnectTimer.isDisposed())
                autoConnectTimer.dispose();
            if (bluetoothGatt != null) {
                // A GATT that never got past CONNECTING is closed at once, since no disconnect
                // callback is expected for it.
                if (connectionState.ordinal() <= ConnectionState.CONNECTING.ordinal()) {
                  bluetoothGatt.close();
                } else {
                    Logger.i("disconnect gatt");
                    bluetoothGatt.disconnect();
                    // For a live link the cleanup and DISCONNECTED status are left to
                    // onConnectionStateChange, whose reConnect() then closes and nulls the GATT
                    // because disconnecting is set.
                    return;
                }
            }
            // Drops any partial frames and held measurements so a later connection starts empty.
            if (getlLayer() != null)
                getlLayer().clear();
            HoldingMeasureStore.getHoldingMeasureData().clearAll();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        updateConnectStatus(ConnectionState.DISCONNECTED);
    }

    /**
     * 临时断开连接
     */
    public void tempDisconnect() {
        // Same teardown as disconnect() but without setting disconnecting, so the disconnect
        // callback's reConnect() still reconnects; layer and held data are cleared only in that
        // callback.
        try {
            if (connectTimeout != null && !connectTimeout.isDisposed())
                connectTimeout.dispose();
            if (discoverTimeout != null && !discoverTimeout.isDisposed())
                discoverTimeout.dispose();
            if (autoConnectTimer != null && !autoConnectTimer.isDisposed())
                autoConnectTimer.dispose();
            if (bluetoothGatt != null) {
                if (connectionState.ordinal() <= ConnectionState.CONNECTING.ordinal()) {
                    bluetoothGatt.close();
                } else {
                    Logger.i("disconnect gatt");
                    bluetoothGatt.disconnect();
                    return;
                }
            }
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        updateConnectStatus(ConnectionState.DISCONNECTED);
    }
    /**
     * Consumer errors are logged and swallowed so a faulty listener cannot break the GATT callback
     * that delivered the data; a null message is logged as "NPE".
     */
    public void notifyMeasureData(AbstractMeasureData data) {
        if(consumer != null) {
            try {
                consumer.accept(data);
            } catch (Exception e) {
                Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * Returns false here, so connect() and reConnect() take the direct path unless a subclass
     * overrides this.
     */
    public boolean isAllowAutoConnect() {

        return false;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Any connection-state callback ends both the direct timeout and the auto-connect retries,
        // since the attempt has produced a result.
        if (connectTimeout != null && !connectTimeout.isDisposed())
            connectTimeout.dispose();
        if (autoConnectTimer != null && !autoConnectTimer.isDisposed())
            autoConnectTimer.dispose();
        Logger.i("onConnectionStateChange: " + address + " status: " + status + " newState: " + newState);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTING:
                    updateConnectStatus(ConnectionState.CONNECTING);
                    Logger.i("peripheral is connecting");
                    break;
                case BluetoothProfile.STATE_CONNECTED:
                    // CONNECT_GATT marks a link with no services yet; discovery continues in
                    // onServicesDiscovered.
                    updateConnectStatus(ConnectionState.CONNECT_GATT);
                    discoverService();
                    break;
                case BluetoothProfile.STATE_DISCONNECTING:
                    // A disconnecting peripheral has its buffers cleared and is then reported as
                    // CONNECTING again.
                    updateConnectStatus(ConnectionState.DISCONNECTING);
                    layer.clear(); //清楚缓存数据
                    HoldingMeasureStore.getHoldingMeasureData().clearAll();
                    Logger.i("peripheral is disconnecting");
                    // then handled as connecting
                    updateConnectStatus(ConnectionState.CONNECTING);
                    Logger.i("peripheral is connecting");
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    if (reconnectTimer != null && !reconnectTimer.isDisposed())
                        reconnectTimer.dispose();
                    // Keeps CONNECTION_AUTHORIZATION_FAILED visible instead of overwriting it with
                    // DISCONNECTED after an authorization disconnect.
                    if (connectionState != ConnectionState.CONNECTION_AUTHORIZATION_FAILED)
                        updateConnectStatus(ConnectionState.DISCONNECTED);
                    Logger.i("peripheral is STATE_DISCONNECTED");
                    layer.clear(); //清楚缓存数据
                    HoldingMeasureStore.getHoldingMeasureData().clearAll();
                    // Reconnects unless disconnect() set the flag, in which case reConnect() only
                    // closes the GATT.
                    reConnect();
                    break;
                default:
                    updateConnectStatus(ConnectionState.DISCONNECTED);
                    reConnect();
                    Logger.e("unknown state received");
                    break;
            }
        } else {
            Logger.i("status error, start reconnect");
            updateConnectStatus(ConnectionState.DISCONNECTED);
            bluetoothGatt.disconnect();
            // Status 133 restarts the attempt count at 0.
            if (status == 133) {
                connectCount = 0;
            }
            if (reconnectTimer != null && !reconnectTimer.isDisposed())
                reconnectTimer.dispose();
            // Cleanup and the retry are delayed by 1 s; a newer error replaces the pending retry
            // instead of stacking another.
            reconnectTimer = Observable.timer(1000, TimeUnit.MILLISECONDS).subscribe(d -> {
                layer.clear(); //清楚缓存数据
                reConnect();
            });
        }
    }

    /**
     * Chooses when to start service discovery from the bond state and asks for a fresh discovery
     * timer in the unbonded and bonded cases.
     */
    public void discoverService() {
        if (bluetoothGatt != null) {
            int bondState = bluetoothGatt.getDevice().getBondState();
            Logger.i("start discover service  " + bondState);
            switch (bondState) {
                case BluetoothDevice.BOND_NONE:
                case BluetoothDevice.BOND_BONDED:
                    discoverService(bondState,true);
                    break;
                // Nothing starts discovery here while bonding is in progress.
                case BluetoothDevice.BOND_BONDING:
                    // Bonding process in progress, let it complete
                    Logger.i("waiting for bonding to complete");
                    break;
            }
        }else{
            // Without a GATT there is nothing to discover, so the connection is restarted.
            reConnect();
        }

    }

    /**
     * Closes the current GATT and hands the address back to the broadcast receiver for a new
     * connection, or only closes the GATT when a disconnect was requested.
     */
    @SuppressLint("CheckResult")
    public void reConnect() {
        serviceDiscovered = false;
        // Closing and nulling the GATT here ends the cycle, since no new connect is issued.
        if (disconnecting) {
            if (bluetoothGatt != null) {
                Logger.i("close gatt");
                bluetoothGatt.close();
                bluetoothGatt = null;
            }
            return;
        }
        if (bluetoothGatt != null && BleScanner.getClient().isBluetoothEnabled()) {
            Logger.i("close gatt");
            try {
                // Under auto-connect the GATT stays open, because the auto-connect timer closes it
                // before its next attempt.
                if (!isAllowAutoConnect())
                    bluetoothGatt.close();
            } catch (Exception e) {
                Logger.e(e.getMessage());
            }
        }
        BluetoothStateReceiver bleBroadcastReceiver = BleDeviceManager.getDefaultManager().getBleBroadcastReceiver();
        // getId() returns the address, so the entry removed here is the same one added back in the
        // direct path.
        bleBroadcastReceiver.remove(getId());

        bleBroadcastReceiver.connect();
        if (DeviceConnection.this.isAllowAutoConnect()) {
            this.connect();
        } else {
            bleBroadcastReceiver.add(address);
            bleBroadcastReceiver.connect();
        }
    }

    /**
     * Listeners hear only real changes, but each CONNECTED call caches the device info again, even
     * when the state is unchanged.
     */
    public void updateConnectStatus(ConnectionState connectionState) {

        if (this.connectionState != connectionState) {

            this.connectionState = connectionState;
            if (connectionStatusListener != null) {
                connectionStatusListener.updateConnectStatus(address, connectionState);
            }
        }
        if (connectionState == ConnectionState.CONNECTED) {
            Logger.i("Connected:" + address);
            DeviceInfoCache.cacheDeviceInfo(address, deviceInfo);
        }
    }

    /**
     * With mustRefresh false a pending discovery timer is kept; with true it is replaced, so only
     * one delayed discoverServices call is pending at a time.
     */
    public void discoverService(int bondState,boolean mustRefresh) {
        if (discoverTimeout != null && !discoverTimeout.isDisposed())
        {
        	 if(!mustRefresh){
	   			 return;
	   		 }
        	discoverTimeout.dispose();
        }
        // The lambda reads the bluetoothGatt field when the timer fires, so it uses whatever GATT
        // is current at that moment.
        discoverTimeout = Observable.timer(getDiscoverDelay(bondState == BluetoothDevice.BOND_BONDED), TimeUnit.MILLISECONDS)
                .subscribe(i -> bluetoothGatt.discoverServices());
    }

    /**
     * Only bonded devices on API level N or lower wait: bonded there gives 1000 ms, bonded on
     * newer levels or any unbonded device gives 0.
     */
    private long getDiscoverDelay(boolean isBonded) {
        long discoverServiceDelayMs = 0;
        // bonded devices on Android 7.0 and below wait before service discovery
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N)
            discoverServiceDelayMs = 1000;
        return isBonded ? discoverServiceDelayMs : 0;
    }


    @SuppressLint("CheckResult")
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (discoverTimeout != null && !discoverTimeout.isDisposed())
            discoverTimeout.dispose();
        // On failure the GATT is disconnected and a reconnect follows after 5 s, unless the
        // disconnect callback reconnects first.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Logger.e("service discovery failed due to internal error " + status + ", disconnecting");
            gatt.disconnect();
            if (reconnectTimer != null && !reconnectTimer.isDisposed())
                reconnectTimer.dispose();
            reconnectTimer = Observable.timer(5000, TimeUnit.MILLISECONDS).subscribe(i -> reConnect());
        } else {
            Logger.i("on service discovered");
            serviceDiscovered = true;
             // GattAttributes is rebuilt on each successful discovery for this device type and
             // drives the following read and notification steps.
             attributes = new GattAttributes(gatt,deviceInfo.getDeviceType());
            // The first session reads the device characteristics, whose callbacks chain further
            // reads; later sessions go straight to enabling notifications.
            if (!deviceInfo.isReaded()) {
                attributes.read();
            } else {
                attributes.enable();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Each notified value is passed to the layer with its characteristic UUID so the layer can
        // tell streams apart.
        layer.acceptData(DeviceConnection.this, characteristic.getValue(),characteristic.getUuid());
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // On a failed descriptor write the characteristic is notified with true and taken off the
        // wait list; refresh and a new enable run only when disable() returns false.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            attributes.notify(descriptor.getCharacteristic(), true);
            attributes.removeWaitEnables(descriptor.getCharacteristic());
            if (!attributes.disable()) {
                attributes.refresh(gatt);
                attributes.enable();
            }
            return;
        }

        try {
            // A successful descriptor write sets the readed flag, so later discoveries skip the
            // characteristic reads.
            if (!deviceInfo.isReaded())
                deviceInfo.setReaded(true);
            UUID uuid = descriptor.getCharacteristic().getUuid();
            //通知成功的descriptor需要移除重试等待队里
            attributes.removeWaitEnables(descriptor.getCharacteristic());
            Logger.i("notify================>characteristic: " + uuid.toString() + " status :" + status);
        } catch (Exception e) {
            Logger.i("on descriptor write has exception >>" + e.getMessage());
        }
        // After each successful write the next pending enable is tried, and the subclass hook runs
        // when enable() returns false.
        if (!attributes.enable()) {
            onDescriptorWriteFailed(descriptor);
        }

    }

    /**
     * Called with the descriptor of the last successful write when the next enable step returns
     * false.
     */
    protected abstract void onDescriptorWriteFailed(BluetoothGattDescriptor descriptor);

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Logger.i("onCharacteristicWrite ==>" + characteristic.getUuid().toString() + " payload: " + HexUtils.byte2hex(characteristic.getValue()));
        // Tells the layer that the last frame write finished.
        layer.onLLFrameWriteDone();
    }
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Logger.i("onMtuChanged: " + mtu + " status: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // The layer's MTU changes only when the negotiation succeeded.
            layer.setMtu(mtu);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Logger.i("onCharacteristicRead: " + characteristic.getUuid().toString());
        // Unknown UUIDs give a null type, which skips onRead but still reaches the hook and the
        // next read.
        CharacteristicType type = CharacteristicType.fromUuid(characteristic.getUuid());
        if (type != null) type.onRead(deviceInfo, characteristic.getValue());
        // Reading the model characteristic is the authorization point; a validator exception
        // counts as a failure.
        if (type == CharacteristicType.MODEL_CHARACTERISTIC_UUID) {
            boolean authorized;
            try {
                authorized = AuthorizationValidator.validate(deviceInfo) == AuthorizationResult.SUCCESS;
            } catch (Exception e) {
                Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
                authorized = false;
            }
            if (!authorized) {
                // disconnect() runs first; on a live link it returns before setting DISCONNECTED,
                // so the failure status set next is the one kept by the disconnect callback.
                disconnect();
                updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
                if (binding && bindReceiver != null)
                    bindReceiver.onReceiveBindState(BindState.AUTHORIZATION_FAILED);
                return;
            }
        }
        // The subclass hook runs before the next read is requested.
        afterCharacteristicRead(type);
        attributes.read();
    }

    /**
     * Empty here; a subclass can react to each characteristic read, with null for unknown UUIDs.
     */
    public void afterCharacteristicRead(CharacteristicType type) {
    }

    public GattAttributes getBluetoothGattAttributes() {
        return attributes;
    }


    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getId() {
        return address;
    }

    public boolean isBinding() {
        return binding;
    }

    public void setBinding(boolean binding) {
        this.binding = binding;
    }

    public S getlLayer() {
        return layer;
    }

    public BindReceiver getBindReceiver() {
        return bindReceiver;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setBindReceiver(BindReceiver receiver) {
        this.bindReceiver = receiver;
    }

    public void setConnectionStatusReceivers(ConnectionStatusDispatcher connectionStatusListener) {
        this.connectionStatusListener = connectionStatusListener;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public void setConsumer(Consumer<AbstractMeasureData> consumer) {
        this.consumer = consumer;
    }

    public DeviceSource getDeviceSource() {
        return deviceSource;
    }

    public void setDeviceSource(DeviceSource deviceSource) {
        this.deviceSource = deviceSource;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    public boolean isServiceDiscovered() {
        return serviceDiscovered;
    }

    public Consumer<AbstractMeasureData> getConsumer() {
        return consumer;
    }

    public boolean getRecovery() { return recovery; }

    public void setRecovery(boolean recovery) { this.recovery = recovery; }

}
