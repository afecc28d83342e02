/*
 * Base class for one BLE device: it passes itself to connectGatt as the GATT callback and moves
 * through ConnectionState values as the callbacks arrive. Control runs connect, then
 * onConnectionStateChange, then discoverService, then onServicesDiscovered. It then either chains
 * device-information reads through onCharacteristicRead or chains notification enables through
 * onDescriptorWrite, and finally reaches the subclass hook afterDescriptorWrite. Notified bytes go
 * to the protocol layer lLayer, which is built by reflection from the subclass's type argument S.
 * Decoded records come back through notifyMeasureData, or through mergeData followed by
 * notifyMergeFinish, and reach the consumer. Timeouts, reconnect delays, discovery delays and the
 * auto-connect loop are RxJava timers held in Disposable fields. Each timer is disposed before it
 * is replaced, so at most one of each kind is pending.
 */
package com.calrovia.android.ble.core.aggregate;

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
import com.calrovia.android.ble.core.ConnectReceiver;
import com.calrovia.android.ble.core.BluetoothClient;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.BindReceiver;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.AuthorizationResult;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.callback.ConnectionStateNotifier;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.HoldingMeasureData;
import com.calrovia.android.ble.core.serializer.Mergeable;
import com.calrovia.android.ble.core.serializer.Protocol;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.serializer.protocol.LLayer;
import com.calrovia.android.ble.core.util.CteiFetcher;
import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.utils.PreferenceUtils;
import com.calrovia.android.ble.core.validation.DeviceAuthorizationValidation;
import com.calrovia.android.ble.core.valueobject.BluetoothGattAttributes;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;
import com.calrovia.android.ble.core.valueobject.DeviceInfoUUID;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * <p>内部使用的设备实体类型</p>
 * <p>与<code>Peripheral</code>协作的有关类型：</p>
 * <ul>
 * <li>{@link LLayer}</li>
 * <li>{@link Service}：特征值参数配置类</li>
 * </ul>
 * <p>连接流程的实现</p>
 * <ul>
 * <li>连接状态回调通知用户</li>
 * <li>重连机制，即最大限度连接状态的维持</li>
 * <li>服务发现</li>
 * <li>特征值读、快速失败机制</li>
 * <li>测量数据通知</li>
 * </ul>
 *
 * @param <S>
 *         S must be extended {@link LLayer}
 */
public abstract class Peripheral<S extends LLayer> extends BluetoothGattCallback implements Protocol {
    /**
     * 设备id
     */
    private String id;
    /**
     * 绑定此标志表示是否正在绑定中
     */
    protected boolean isBinding;
    /**
     * Built by the constructors and filled in by onCharacteristicRead through
     * DeviceInfoUUID.onRead. Its isReaded flag decides whether service discovery reads device
     * information or goes straight to enabling notifications. It is cached whenever the state
     * becomes CONNECTED.
     */
    protected DeviceInfo deviceInfo;
    /**
     * Null after the MAC constructor until setBluetoothDevice is called, yet connect calls
     * connectGatt on it, so it must be set before connecting.
     */
    protected BluetoothDevice bluetoothDevice;
    /**
     * 绑定结果接收端
     */
    private BindReceiver bindReceiver;
    /**
     * LLayer协议；
     */
    protected S lLayer;
    /**
     * 记录连接状态
     */
    protected ConnectionState connectionState = ConnectionState.CONNECTION_UNINITIALIZED;
    /**
     * Only stored and returned by its accessors here.
     */
    private DeviceSource deviceSource = DeviceSource.INITIALIZED;
    /**
     * Told about a state only when updateConnectStatus sees a different value from the current
     * one; null means nobody is notified.
     */
    private ConnectionStateNotifier connectionStatusReceivers;
    /**
     * Replaced by every connect attempt; closed by reConnect, disconnect or the auto-connect loop,
     * and used by every discovery, read and write step.
     */
    protected BluetoothGatt bluetoothGatt;
    /**
     * Incremented once per direct (non-auto) connect attempt and reset to zero when a connection
     * callback reports status 133.
     */
    protected int connectTimes = 0;

    /**
     * Receives every record from notifyMeasureData; while it is null, records are dropped
     * silently.
     */
    private Consumer<AbstractMeasureData> consumer;

    /**
     * Set by disconnect and consumed by reConnect, which closes the GATT and clears the flag
     * instead of reconnecting. While it is set, connect and the auto-connect loop do nothing.
     */
    protected boolean userDisconnect;
    /**
     * Pending delayed reconnect: 1000 ms after a failed connection status, or 5000 ms after failed
     * service discovery.
     */
    private Disposable reconnectDisposable;
    /**
     * Pending delayed discoverServices call; while it is alive, discoverService(bondState, false)
     * does not start another.
     */
    private Disposable discoverServiceDisposable;
    /**
     * Connection timeout started by a direct connect; it fires after getDelay() ms and is
     * cancelled by any connection-state callback or by a disconnect call.
     */
    private Disposable timeout;
    /**
     * Auto-connect loop that retries connectGatt every 3000 ms; any connection-state callback
     * stops it.
     */
    private Disposable intervalConnectDisposable;

     /**
     * 特征值工具类
     */
    protected BluetoothGattAttributes bluetoothGattAttributes;

    /**
     * Only read and written through getRecovery and setRecovery here.
     */
    private boolean recovery;

    /**
     * True only between a successful onServicesDiscovered and the next reConnect.
     */
    private boolean serviceDiscovered = false;

    /**
     * Records collected per Mergeable target until notifyMergeFinish.
     */
    private final Map<Class<?>, List<AbstractMeasureData>> mergeCache = new LinkedHashMap<>();

    /**
     * 扫描模式使用此构造函数
     */
    public Peripheral(ScanResult scanResult) {
        // The MAC address serves as the id. The device type comes from PeripheralFactory for the
        // concrete class. initLLayer runs last, inside the superclass constructor, so the
        // subclass's own field initializers have not run yet when the protocol layer is built.
        this.id = scanResult.getDevice().getAddress();
        bluetoothDevice = scanResult.getDevice();
        deviceInfo = new DeviceInfo(scanResult);
        String deviceType = PeripheralFactory.getDeviceType(this.getClass());
        deviceInfo.setDeviceType(deviceType);
        deviceInfo.setProtocolType(this.getProtocolType());
        initLLayer();

    }

    /**
     * 根据mac连接使用此构造函数
     */
    public Peripheral(String mac) {
        // Sets neither bluetoothDevice nor the device and protocol types; only the id and a
        // DeviceInfo keyed by the MAC are prepared.
        this.id = mac;
        deviceInfo = new DeviceInfo(mac);
        initLLayer();
    }

    /**
     * 根据设备及广播数据使用此构造函数
     */
    public Peripheral(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
        // Same steps as the scan constructor, but the DeviceInfo is built from the raw device, the
        // RSSI and the advertisement bytes.
        this.id = bluetoothDevice.getAddress();
        this.bluetoothDevice = bluetoothDevice;
        deviceInfo = new DeviceInfo(bluetoothDevice, rssi, bytes);
        String deviceType = PeripheralFactory.getDeviceType(this.getClass());
        deviceInfo.setDeviceType(deviceType);
        deviceInfo.setProtocolType(this.getProtocolType());
        initLLayer();

    }

    /**
     * Starts a connection unless Bluetooth is off, an attempt is already past CONNECTING, or a
     * user disconnect is pending. In auto mode it starts a repeating connect loop with no timeout;
     * otherwise it makes one direct attempt guarded by getDelay().
     */
    @SuppressLint("CheckResult")
    public void connect() {
        // 非开启蓝牙则不进行连接
        if (!BluetoothClient.getClient().isBluetoothEnabled())
            return;
        // 如果未在连接中直接连接
        ConnectionState tempConnectionState = connectionState;
        // Relies on the declaration order of ConnectionState: any state declared after CONNECTING
        // counts as already connecting or connected, so a second call does not open a second GATT.
        if (tempConnectionState.ordinal() > ConnectionState.CONNECTING.ordinal()) {
            return;
        }
        Log.i(EventType.NOR, this.id, "进入连接流程");
        // Checked after the state test, so a pending user disconnect blocks this attempt without
        // changing the state.
        if (userDisconnect) {
            return;
        }
        // 连接流程触发改变connectionState为CONNECTING，非正常断开连接才重连
        updateConnectStatus(ConnectionState.CONNECTING);
        // Any earlier loop is disposed first, so only one loop ever ticks. The loop ticks at 0,
        // 3000, 6000 ms and so on, and each tick closes the previous GATT before opening a new
        // one, so GATT clients do not pile up.
        if (isAllowAutoConnect()) {
            Log.i(EventType.NOR, this.id, "使用自动连接流程");
            Log.i(EventType.NOR, this.id, this.id + " - use auto connect");
            if (intervalConnectDisposable != null && !intervalConnectDisposable.isDisposed()) {
                intervalConnectDisposable.dispose();
            }
            intervalConnectDisposable = Observable.interval(0, 3000, TimeUnit.MILLISECONDS).subscribe(l -> {
                // Stops retrying in effect once the state is past CONNECT_GATT or the user has
                // disconnected. The loop itself ends only when onConnectionStateChange or a
                // disconnect disposes it.
                if (connectionState.ordinal() <= ConnectionState.CONNECT_GATT.ordinal() && !userDisconnect) {
                    Log.i(EventType.NOR, this.id, this.id + " - interval auto connect");
                    try {
                        if (bluetoothGatt != null) {
                            bluetoothGatt.close();
                        }
                        bluetoothGatt = bluetoothDevice.connectGatt(ApplicationContext.context, true, this,
                                BluetoothDevice.TRANSPORT_LE);
                        // 连接后强制请求高优先级
                        bluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    } catch (Exception e) {
                        // A failed attempt leaves bluetoothGatt null, so the next tick has no
                        // stale GATT to close.
                        Log.i(EventType.NOR, this.id, e.getMessage());
                        bluetoothGatt = null;
                    }
                }
            });
            // Auto mode skips the timeout below, because the loop already keeps retrying.
            return;
        }
        connectTimes++;
        // Direct connection (autoConnect false) over LE transport; this object receives every GATT
        // callback.
        this.bluetoothGatt =
                this.bluetoothDevice.connectGatt(ApplicationContext.context, false, this, BluetoothDevice.TRANSPORT_LE);
        if (timeout != null && !timeout.isDisposed()) {
            timeout.dispose();
        }
        // The previous timeout is replaced. For example, with the default getDelay of 8000 ms, if
        // no callback arrives within 8000 ms and the state is still CONNECTING, reConnect runs;
        // any callback disposes the timer first.
        this.timeout = Observable.timer(this.getDelay(), TimeUnit.MILLISECONDS)
                .subscribe(aLong -> {
                    // 连接超时未成功会进行重连
                    // 确保在有成功连接的的情况下不进行二次重连
                    if (connectionState == ConnectionState.CONNECTING) {
                        reConnect();
                    }
                });
    }

    /**
     * 断开连接，需要正常断开连接请调用此方法
     */
    @SuppressLint("CheckResult")
    public void disconnect() {
        // The flag is set before anything else, so the callbacks and timers cancelled or triggered
        // below see the disconnect as user-requested.
        userDisconnect = true;
        try {

            // Cancels every pending timer so that nothing reconnects or rediscovers once this
            // method has run.
            if (reconnectDisposable != null && !reconnectDisposable.isDisposed()){
                reconnectDisposable.dispose();
            }
            if (timeout != null && !timeout.isDisposed()){
                timeout.dispose();
            }
            if (discoverServiceDisposable != null && !discoverServiceDisposable.isDisposed()){
                discoverServiceDisposable.dispose();
            }
            if (intervalConnectDisposable != null && !intervalConnectDisposable.isDisposed()){
                intervalConnectDisposable.dispose();
            }

            if (this.bluetoothGatt != null) {
                ConnectionState tempStates = connectionState;
                // When a link exists, only disconnect() is called. The later STATE_DISCONNECTED
                // callback sets DISCONNECTED, and its reConnect closes the GATT and clears
                // userDisconnect. This branch returns without clearing any data or changing the
                // state.
                if(tempStates.ordinal() > ConnectionState.CONNECTING.ordinal()) {
                    Log.i(EventType.NOR, this.id, "disconnect gatt");
                    this.bluetoothGatt.disconnect();
                    return;
                } else {
                    // With no live link, the GATT is closed here and the flag cleared now, because
                    // no disconnect callback will come back to consume it.
                    this.bluetoothGatt.close();
                    userDisconnect = false;
                }
            } else {
                userDisconnect = false;
            }

            // Drops protocol-layer buffers and all held measurement data before DISCONNECTED is
            // reported.
            if (this.getlLayer() != null) {
                this.getlLayer().clear();
            }
            HoldingMeasureData.getHoldingMeasureData().clearAll();

        }catch (Exception e) {
            Log.e(EventType.NOR, this.id, e.getMessage());
        }
        // Reached on the close path, when there is no GATT, or after an exception; the live-link
        // path has already returned.
        updateConnectStatus(ConnectionState.DISCONNECTED);
    }

    /**
     * 暂时断开连接
     */
    public void tempDisconnect() {
        // Like disconnect, but userDisconnect stays unset and reconnectDisposable is not
        // cancelled, so the resulting STATE_DISCONNECTED callback goes on to reConnect.
        try {

            if (timeout != null && !timeout.isDisposed()){
                timeout.dispose();
            }
            if (discoverServiceDisposable != null && !discoverServiceDisposable.isDisposed()){
                discoverServiceDisposable.dispose();
            }
            if (intervalConnectDisposable != null && !intervalConnectDisposable.isDisposed()){
                intervalConnectDisposable.dispose();
            }
            if (this.bluetoothGatt != null) {
                ConnectionState tempStates = connectionState;
                if(tempStates.ordinal() > ConnectionState.CONNECTING.ordinal()) {
                    Log.i(EventType.NOR, this.id, "disconnect gatt");
                    this.bluetoothGatt.disconnect();
                    return;
                } else {
                    this.bluetoothGatt.close();
                }
            }
        }catch (Exception e) {
            Log.e(EventType.NOR, this.id, e.getMessage());
        }
        updateConnectStatus(ConnectionState.DISCONNECTED);
    }


    /**
     * 这里是ntf数据接收通知
     * 数据经由该方法抛出
     */
    public void notifyMeasureData(AbstractMeasureData measureDatas) {
        // A consumer exception is logged and swallowed so decoding can continue; "NPE" is logged
        // when the exception has no message.
        if (consumer != null) {
            try {
                consumer.accept(measureDatas);
            } catch (Exception e) {
                Log.e(EventType.NOR, this.id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * Collects decoded records for a Mergeable target class; notifyMergeFinish builds the target.
     */
    public synchronized void mergeData(Class<?> mergeable, List<AbstractMeasureData> data) {
        // Null lists are ignored. Records are appended per target class, duplicates included, and
        // classes keep their first-seen order. The lock is the same one notifyMergeFinish takes
        // for its snapshot.
        if (data == null) {
            return;
        }
        List<AbstractMeasureData> cached = mergeCache.get(mergeable);
        if (cached == null) {
            cached = new ArrayList<>();
            mergeCache.put(mergeable, cached);
        }
        cached.addAll(data);
    }

    /**
     * Builds each target from its collected records, merges them and notifies the result.
     */
    @SuppressWarnings("unchecked")
    public void notifyMergeFinish() {
        // Copies and clears the cache under the lock, so instantiation, merging and consumer calls
        // run unlocked, and records added meanwhile wait for the next call. For example, with
        // class A holding 3 records and class B holding 1, A is merged from 3 records and then B
        // from 1.
        Map<Class<?>, List<AbstractMeasureData>> merged;
        synchronized (this) {
            merged = new LinkedHashMap<>(mergeCache);
            mergeCache.clear();
        }
        for (Map.Entry<Class<?>, List<AbstractMeasureData>> entry : merged.entrySet()) {
            try {
                // Each key must have an accessible no-argument constructor and implement
                // Mergeable. Otherwise the exception is logged, that entry is skipped and the
                // remaining entries are still merged.
                Mergeable target = (Mergeable) entry.getKey().newInstance();
                AbstractMeasureData result = target.merge(entry.getValue());
                // A null merge result produces no notification; a non-null one is stamped with
                // this device's info before it is handed to the consumer.
                if (result != null) {
                    result.setDeviceInfo(deviceInfo);
                    notifyMeasureData(result);
                }
            } catch (Exception e) {
                Log.e(EventType.NOR, this.id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * @return
     * true: 允许自动连接
     */
    public boolean isAllowAutoConnect() {
        // Subclasses that return true switch connect to the 3000 ms autoConnect loop; reConnect
        // then calls connect directly and leaves closing the GATT to that loop.
        return false;
    }

    /**
     * 连接状态回调，触发后取消连接超时定时器
     */
    @SuppressLint("CheckResult")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Any connection callback means the attempt has been answered, so the timeout and the
        // auto-connect loop are both stopped before the status is examined.
        super.onConnectionStateChange(gatt, status, newState);

        if (timeout != null && !timeout.isDisposed()){
            timeout.dispose();
        }

        if (intervalConnectDisposable != null && !intervalConnectDisposable.isDisposed()){
            intervalConnectDisposable.dispose();
        }

        Log.i(EventType.NOR, this.id, "onConnectionStateChange: " + this.id + " status: " + status + " newState: " + newState);
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // The link is up, but the state is only CONNECT_GATT until later stages
                        // finish; discovery is started at once.
                        updateConnectStatus(ConnectionState.CONNECT_GATT);
                        discoverService();
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // State is reported first, then protocol and held data are cleared. A
                        // pending delayed reconnect is cancelled so that this immediate reConnect
                        // is the only one; after a user disconnect it just closes the GATT.
                        updateConnectStatus(ConnectionState.DISCONNECTED);
                        Log.i(EventType.NOR, this.id, "peripheral is STATE_DISCONNECTED");
                        this.lLayer.clear();
                        HoldingMeasureData.getHoldingMeasureData().clearAll();
                        if (reconnectDisposable != null && !reconnectDisposable.isDisposed()){
                            reconnectDisposable.dispose();
                        }
                        reConnect();
                        break;
                    case BluetoothProfile.STATE_CONNECTING:
                        updateConnectStatus(ConnectionState.CONNECTING);
                        Log.i(EventType.NOR, this.id, "peripheral is connecting");
                        break;
                    case BluetoothProfile.STATE_DISCONNECTING:
                        // Receivers see two changes in a row, DISCONNECTING and then CONNECTING,
                        // with protocol and held data cleared in between.
                        updateConnectStatus(ConnectionState.DISCONNECTING);
                        this.lLayer.clear();
                        HoldingMeasureData.getHoldingMeasureData().clearAll();
                        Log.i(EventType.NOR, this.id, "peripheral is disconnecting");
                        updateConnectStatus(ConnectionState.CONNECTING);
                        Log.i(EventType.NOR, this.id, "peripheral is connecting");
                        break;
                    default:
                        // An unrecognized newState is treated as a disconnect followed by an
                        // immediate reconnect.
                        updateConnectStatus(ConnectionState.DISCONNECTED);
                        reConnect();
                        Log.e(EventType.NOR, this.id, "unknown state received");
                        break;
                }
                break;
            default:
                // Any non-success status reports DISCONNECTED and disconnects the GATT, then
                // schedules a single reconnect 1000 ms later.
                Log.i(EventType.NOR, this.id, "status error, start reconnect");
                updateConnectStatus(ConnectionState.DISCONNECTED);
                // 断开连接
                bluetoothGatt.disconnect();
                // Only this exact status value resets the attempt counter.
                if (status == 133) {
                    connectTimes = 0;
                }
                /**
                 * 当前连接方式失败会自动转入重连模式
                 * 确保在有成功连接的的情况下不进行二次重连
                 */
                if (reconnectDisposable != null && !reconnectDisposable.isDisposed()){
                    reconnectDisposable.dispose();
                }

                // Replaces any earlier pending reconnect. When it fires, protocol data is cleared
                // and reConnect runs.
                reconnectDisposable = Observable.timer(1000, TimeUnit.MILLISECONDS)
                        .subscribe(aLong -> {
                            this.lLayer.clear();
                            reConnect();
                        });
                break;
        }
    }

    /**
     * 服务发现前的判断
     * <p>根据设备的系统绑定状态决定是否进行服务发现，绑定中则等待绑定完成
     *
     */
    public void discoverService() {
        // Without a GATT there is nothing to discover on, so the connection is rebuilt instead.
        if(bluetoothGatt == null){
            reConnect();
            return;
        }
        int bondState = bluetoothGatt.getDevice().getBondState();
        Log.i(EventType.NOR, this.id, "start discover service  " + bondState);
        // Unbonded and bonded devices start discovery and restart any pending discovery timer;
        // while bonding, nothing is started here, and any other bond value is ignored as well.
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
            case BluetoothDevice.BOND_BONDED:
                discoverService(bondState, true);
                break;
            case BluetoothDevice.BOND_BONDING:
                Log.i(EventType.NOR, this.id, "waiting for bonding to complete");
                break;
        }
    }

    @SuppressLint("CheckResult")
    public void reConnect() {
        // Cleared first so isServiceDiscovered reports false for the whole reconnect.
        serviceDiscovered = false;
        // 设备已经断开，下次连接恢复状态
        if (userDisconnect) {
            // A user disconnect ends here: the GATT is closed and dropped and the flag is cleared,
            // so the next connect call works again.
            if (this.bluetoothGatt != null) {
                Log.i(EventType.NOR, this.id, "close gatt");
                this.bluetoothGatt.close();
                this.bluetoothGatt = null;
            }
            userDisconnect = false;
            return;
        }
        // 蓝牙仍开启时关闭gatt
        if (this.bluetoothGatt != null && BluetoothClient.getClient().isBluetoothEnabled()) {
            Log.i(EventType.NOR, this.id, "close gatt");
            try {
                if (!isAllowAutoConnect()) {
                    this.bluetoothGatt.close();
                }
            }catch (Exception e) {
                Log.e(EventType.NOR, this.id, e.getMessage());
            }
        }
        // 监听设备广播，进行快速自动连接
        ConnectReceiver bleBroadcastReceiver = BleDeviceManager.getDefaultManager().getBleBroadcastReceiver();
        // The id is removed before it is re-added, and the receiver's connect is called after each
        // change. Only non-auto devices are registered again; auto devices reconnect through
        // connect().
        bleBroadcastReceiver.remove(getId());
        bleBroadcastReceiver.connect();
        if (isAllowAutoConnect()) {
            connect();
        } else {
            bleBroadcastReceiver.add(id);
            bleBroadcastReceiver.connect();
        }
    }

    /**
     * update ConnectState And notify receivers
     *
     * @param newConnectionState
     */
    public void updateConnectStatus(ConnectionState newConnectionState) {
        // Receivers hear only real changes. Device info is cached on every call with CONNECTED,
        // even when the state was already CONNECTED.
        if (this.connectionState != newConnectionState) {
            connectionState = newConnectionState;
            if (connectionStatusReceivers != null) {
                connectionStatusReceivers.updateConnectStatus(this.id, newConnectionState);
            }
        }
        if (newConnectionState == ConnectionState.CONNECTED) {
            Log.i(EventType.NOR, this.id, "Connected:" + this.id);
            PreferenceUtils.cacheDeviceInfo(this.id, deviceInfo);
        }
    }

    /**
     * 服务发现
     *
     * @param bondState 设备的系统绑定状态，已绑定时会延迟服务发现
     * @param reCreate  true - 不复用上一次的discoverServiceDisposable，false - 复用
     */
    public void discoverService(int bondState, boolean reCreate) {
        // With reCreate false, a pending discovery is left alone and this call does nothing; with
        // reCreate true, the pending one is cancelled and the timer restarts.
        if (discoverServiceDisposable != null && !discoverServiceDisposable.isDisposed()) {
            if(!reCreate) {
                return;
            }
            discoverServiceDisposable.dispose();
        }
        // For example, a bonded device on API 24 waits 1000 ms, while on API 26, or when unbonded,
        // discovery starts after 0 ms.
        this.discoverServiceDisposable = Observable.timer(getServiceDiscoveryDelay(bondState == BluetoothDevice.BOND_BONDED),
                TimeUnit.MILLISECONDS)
                .subscribe(aLong -> {
                    // If the request cannot be queued, the GATT is disconnected, and the resulting
                    // state callback drives the reconnect.
                    if (!this.bluetoothGatt.discoverServices()) {
                        this.bluetoothGatt.disconnect();
                    }
                });
    }

    /**
     * Returns 1000 ms only for bonded devices on SDK levels up to Android N (24); in every other
     * case it returns 0.
     */
    private long getServiceDiscoveryDelay(boolean bonded) {
        long delayWhenBonded = 0;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            delayWhenBonded = 1000;
        }
        return bonded ? delayWhenBonded : 0;
    }

    @SuppressLint("CheckResult")
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        /**
         * 发现服务，释放discoverServiceDisposable
         */
        if (discoverServiceDisposable != null && !discoverServiceDisposable.isDisposed()){
            discoverServiceDisposable.dispose();
        }

        // On failure the link is dropped and any pending reconnect is replaced by one 5000 ms
        // later.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            Log.e(EventType.NOR, this.id, "service discovery failed due to internal error " + status + ", disconnecting");
            gatt.disconnect();
            // 尝试5秒后重连
            if (reconnectDisposable != null && !reconnectDisposable.isDisposed()){
                reconnectDisposable.dispose();
            }
            reconnectDisposable = Observable.timer(5000, TimeUnit.MILLISECONDS)
                    .subscribe(aLong -> reConnect());
            return;
        }
        Log.i(EventType.NOR, this.id, "on service discovered");
        this.serviceDiscovered = true;
        // A fresh attribute helper is built for every successful discovery, from this GATT and the
        // subclass's Service.
        bluetoothGattAttributes = new BluetoothGattAttributes(gatt, this.getService());

        // The first connection reads device-information characteristics one by one through
        // onCharacteristicRead. Once the info is marked read, later connections go straight to
        // enabling notifications.
        if (!deviceInfo.isReaded()) {
            bluetoothGattAttributes.read();
        } else {
            // 通知数据
            bluetoothGattAttributes.enable();
        }

    }


    /**
     * 收到特征值ntf
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Raw bytes and the source UUID go to the protocol layer, together with this peripheral so
        // the layer can reach it.
        lLayer.acceptData(this, characteristic.getValue(), characteristic.getUuid());
    }

    /**
     * 在onDescriptorWrite后调用bluetoothGattAttributes.enable()继续开启下一个特征值；
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // On a failed write the characteristic is flagged through notify(…, true) and dropped from
        // the waiting list. When disable() returns false, the GATT is refreshed and enabling
        // starts again; in every case this callback ends here.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            // 增补刷新操作
            bluetoothGattAttributes.notify(descriptor.getCharacteristic(), true);
            bluetoothGattAttributes.removeWaitEnables(descriptor.getCharacteristic());
            if(! bluetoothGattAttributes.disable()) {
                bluetoothGattAttributes.refresh(gatt);
                // 刷新后再次开启enable
                bluetoothGattAttributes.enable();
            }
            return;
        }
        try{
            // The first successful descriptor write marks the info as read, so the next discovery
            // skips the read chain.
            if (!deviceInfo.isReaded()) {
                // 此时应已读取完毕
                deviceInfo.setReaded(true);
            }

            UUID characteristic = descriptor.getCharacteristic().getUuid();
            bluetoothGattAttributes.removeWaitEnables(descriptor.getCharacteristic());
            Log.i(EventType.NOR, this.id, "notify================>characteristic: " + characteristic.toString() + " status :" + status);

        }catch (Exception e) {
            Log.i(EventType.NOR, this.id, "on descriptor write has exception >>" + e.getMessage());
        }
        // Each successful write triggers enable() for the next characteristic; when enable()
        // returns false, the subclass hook runs.
        if (!bluetoothGattAttributes.enable()) {
            afterDescriptorWrite(descriptor);
        }
    }

    // 所有特征值开启完成后回调
    protected abstract void afterDescriptorWrite(BluetoothGattDescriptor descriptor);

    /**
     * Logs the payload in hex and signals the protocol layer that its frame write has finished,
     * whatever the status was.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        Log.i(EventType.BLE, this.id
                , "onCharacteristicWrite ==>" + characteristic.getUuid().toString() + " payload: " + DataUtils.byte2hex(characteristic.getValue()));
        lLayer.onLLFrameWriteDone();
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        Log.i(EventType.NOR, this.id, "onMtuChanged: " + mtu + " status: " + status);
        // The protocol layer gets the new MTU only when the exchange succeeded; failures are only
        // logged.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // 获得mtu即可
            lLayer.setMtu(mtu);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        Log.i(EventType.BLE, this.id, "onCharacteristicRead: " + characteristic.getUuid().toString());
        DeviceInfoUUID deviceInfoUUID = DeviceInfoUUID.fromUuid(characteristic.getUuid());
        if (deviceInfoUUID != null) {
            deviceInfoUUID.onRead(deviceInfo, characteristic.getValue());
        }
        //******************************model校验开始******************************
        if (deviceInfoUUID == DeviceInfoUUID.MODEL_CHARACTERISTIC_UUID) {
            try {
                AuthorizationResult result = DeviceAuthorizationValidation.validate(deviceInfo);
                if (result != AuthorizationResult.SUCCESS) {
                    // Any failure, or an exception thrown by validation, disconnects first and
                    // then sets CONNECTION_AUTHORIZATION_FAILED, so that state is reported last. A
                    // bind in progress also gets AUTHORIZATION_FAILED.
                    disconnect();
                    //授权失败返回
                    updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
                    if (isBinding && bindReceiver != null) {
                        bindReceiver.onReceiveBindState(BindState.AUTHORIZATION_FAILED);
                    }
                    return;
                }
            } catch (Exception e) {
                Log.e(EventType.NOR, this.id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
                disconnect();
                //授权失败返回
                updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
                if (isBinding && bindReceiver != null) {
                    bindReceiver.onReceiveBindState(BindState.AUTHORIZATION_FAILED);
                }
                return;
            }
        }
        //******************************model校验结束******************************

        try {
            // This check runs on every read, not only the model read; a false result or an
            // exception ends the chain, and a bind in progress gets CTEI_FAILED.
            if (ApplicationContext.getParams("ctei") != null && !CteiFetcher.getCtei(deviceInfo)) {
                disconnect();
                //授权失败返回
                updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
                if (isBinding && bindReceiver != null) {
                    bindReceiver.onReceiveBindState(BindState.CTEI_FAILED);
                }
                return;
            }
        } catch (Exception e) {
            Log.e(EventType.NOR, this.id, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            disconnect();
            //授权失败返回
            updateConnectStatus(ConnectionState.CONNECTION_AUTHORIZATION_FAILED);
            if (isBinding && bindReceiver != null) {
                bindReceiver.onReceiveBindState(BindState.CTEI_FAILED);
            }
            return;
        }
        this.afterCharacteristicRead(deviceInfoUUID, characteristic);
        // Continues the read chain started in onServicesDiscovered.
        bluetoothGattAttributes.read();
    }

    /**
     * Per-characteristic hook that runs after validation passes; it does nothing by default.
     */
    public void afterCharacteristicRead(DeviceInfoUUID deviceInfoUUID, BluetoothGattCharacteristic characteristic) {

    }

    public BluetoothGattAttributes getBluetoothGattAttributes() {
        return bluetoothGattAttributes;
    }

    /**
     * 更新设备配置
     */
    public abstract void updateConfig(AbstractConfig config, CountDownLatch countDownLatch);

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public String getId() {
        return id;
    }

    public boolean isBinding() {
        return isBinding;
    }

    /**
     * Only while this is true does bindReceiver get AUTHORIZATION_FAILED or CTEI_FAILED from the
     * read checks.
     */
    public void setBinding(boolean binding) {
        isBinding = binding;
    }

    public S getlLayer() {
        return lLayer;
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

    public void setBindReceiver(BindReceiver bindReceiver) {
        this.bindReceiver = bindReceiver;
    }

    public void setConnectionStatusReceivers(ConnectionStateNotifier connectionStatusReceivers) {
        this.connectionStatusReceivers = connectionStatusReceivers;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }


    /**
     * 获取连接超时时间
     */
    public int getDelay(){
        // Connection timeout used by direct connects; subclasses can override it, and the default
        // is 8000 ms.
        return 8000;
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

    public boolean getRecovery() {
        return recovery;
    }

    public void setRecovery(boolean recovery) {
        this.recovery = recovery;
    }

    /**
     * Reads the type argument from the concrete class's direct generic superclass. lLayer stays
     * null when that superclass is not parameterized, for example when an intermediate non-generic
     * subclass sits in between.
     */
    private void initLLayer() {
        Type type = getClass().getGenericSuperclass();
        if (!(type instanceof ParameterizedType)) {
            return;
        }
        Type[] types = ((ParameterizedType) type).getActualTypeArguments();

        if (types == null || types.length == 0) {
            return;
        }

        // S needs a public constructor whose parameter type is exactly the runtime class.
        // Otherwise the exception is printed and lLayer stays null.
        Class<S> sClz = (Class<S>) types[0];
        try {
            this.lLayer = sClz.getConstructor(this.getClass())
                    .newInstance(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获得服务发现的uuid
     */
    @Override
    public abstract Service getService();

    /**
     * 获取写特征值
     */
    public BluetoothGattCharacteristic getWriteCharacteristic(Service service) {
        // Valid only after onServicesDiscovered has created bluetoothGattAttributes; the lookup
        // uses the Service's write UUID.
        return getBluetoothGattAttributes().getWriteCharacteristicByUUid(service.getWriteCharacteristic());
    }

    /**
     * 获取无响应写特征值
     */
    public BluetoothGattCharacteristic getWriteNoResponseCharacteristic(Service service) {
        // Uses the same lookup as the write characteristic, but with the Service's
        // write-without-response UUID.
        return getBluetoothGattAttributes().getWriteCharacteristicByUUid(service.getWriteNoResponseCharacteristic());
    }
}
