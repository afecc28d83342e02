/*
 * Singleton that manages BLE wearable devices for the app. init stores the application context and
 * the bonded MAC list, registers a Bluetooth/ACL/screen broadcast receiver, subscribes to ANCS
 * notifications, and starts a repeating scan-and-connect loop for bonded devices. Live connections
 * sit in a static concurrent map keyed by MAC. Devices found by a user scan wait in searchCache
 * until bind moves them into that map. Many public methods throw IllegalStateException before
 * init; per-device calls look up the connection by MAC, check its state or subtype, and report
 * through the caller's Consumer, turning exceptions into a failure value. releaseResource clears
 * all state so init can run again.
 */
package com.calrovia.android.ble.core.application;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.command.PedometerDevice;
import com.calrovia.android.ble.core.BluetoothStateReceiver;
import com.calrovia.android.ble.core.ancs.AncsManager;
import com.calrovia.android.ble.core.ancs.model.AncsNotification;
import com.calrovia.android.ble.core.application.model.BatteryInfo;
import com.calrovia.android.ble.core.application.model.config.FileDialPlate;
import com.calrovia.android.ble.core.application.model.config.SynchronizeData;
import com.calrovia.android.ble.core.application.model.config.Weathers;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiInfo;
import com.calrovia.android.ble.core.protocol.WifiDevice;
import com.calrovia.android.ble.core.BleScanner;
import com.calrovia.android.ble.core.receiver.ConnectionStatusDispatcher;
import com.calrovia.android.ble.core.util.HttpHelper;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.util.DeviceFactory;
import com.calrovia.android.ble.core.util.DeviceInfoCache;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Implements Consumer so the manager itself is the ANCS subscriber that init registers with
 * AncsManager.
 */
public class BleDeviceManager implements Consumer<AncsNotification> {
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static BleDeviceManager defaultManager = new BleDeviceManager();
    /**
     * Connections keyed by MAC (the connection's getId). It is concurrent because scan callbacks
     * and RxJava timer callbacks (computation threads) write it while API calls read it.
     */
    private static Map<String, DeviceConnection> peripherals = new ConcurrentHashMap<>();
    /**
     * Connections from the most recent search() that are not bonded, keyed by MAC; bind only
     * accepts MACs found here.
     */
    private Map<String, DeviceConnection> searchCache = new HashMap<>();
    /**
     * Gate checked by most public methods; set by init and reset only by releaseResource.
     */
    private boolean initialized;
    private BleScanner client;
    private ConnectionStatusDispatcher innerConnectionStatusReceiver;
    /**
     * Subscription of the user-driven search(), replaced on each new search.
     */
    private Disposable searchDisposable;
    /**
     * Per-round scan timeout of the bonded-device connect loop; when it fires it stops the scan
     * and schedules the next round.
     */
    private Disposable timeoutDisposable;
    /**
     * Delay between connect-loop rounds; disposing it ends the retry loop.
     */
    private Disposable intervalDisposable;
    /**
     * Scan subscription of the current connect-loop round.
     */
    private Disposable connectDisposable;
    /**
     * Measurement-data callback handed to each connection when it is connected or bound;
     * reassigning it later does not change connections already given the old one.
     */
    private Consumer<AbstractMeasureData> consumer;
    /**
     * Copy-on-write so scan callbacks can iterate and check it while unBind or addBondedMac change
     * it, without ConcurrentModificationException.
     */
    private Set<String> bondedMacs;
    /**
     * Receives Bluetooth state, ACL, bond and screen broadcasts; also queues connections for
     * devices that do not allow auto-connect.
     */
    private BluetoothStateReceiver bleBroadcastReceiver;

    private BleDeviceManager() {
        // The scanner is obtained once here and reused by every search, stop and Bluetooth-enabled
        // check.
        client = BleScanner.getClient();
        innerConnectionStatusReceiver = new ConnectionStatusDispatcher();
        bondedMacs = new CopyOnWriteArraySet<>();
        bleBroadcastReceiver = new BluetoothStateReceiver();
    }

    /**
     * 获取协议框架管理器
     *
     * @return
     */
    public static BleDeviceManager getDefaultManager() {
        // Always the single eagerly built instance; init must still be called before most methods
        // work.
        return defaultManager;
    }

    /**
     * Sdk初始化
     *
     * @param context  application context
     * @param appId    operation system appId
     * @param bondMacs bond device mac collection
     * @param consumer listen all device data receiver
     */
    public void init(Context context, String appId, List<String> bondMacs, Consumer<AbstractMeasureData> consumer) {
        // Only the first call does anything; later calls are ignored, new arguments included,
        // until releaseResource clears the flag.
        if (!initialized) {
            ApplicationContext.context = context.getApplicationContext();
            ApplicationContext.putParams("appId", appId);
            // 按照设备类型顺序升序排列
            if (null != bondMacs) {
                // Sorts the caller's list in place by DeviceType ordinal so lower-ordinal types
                // come first. For example, types with ordinals 2 and 0 end up as [ordinal 0,
                // ordinal 2]. The copy-on-write set keeps this insertion order for the connect
                // loop.
                Collections.sort(bondMacs, (o1, o2) -> DeviceInfoCache.getDeviceType(o1).ordinal() - DeviceInfoCache.getDeviceType(o2).ordinal());
            }
            // A null list leaves the current bonded set unchanged.
            setBondedMacs(bondMacs);
            // From here on, each ANCS notification arrives at accept().
            AncsManager.getInstance().subscribe(ApplicationContext.context, this);
            initialized = true;
            // Build.VERSION_CODES.P is API level 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                closeAndroidPDialog();
            }
            // Stored before connectBondedDevices so the connect loop hands this consumer to
            // scanned devices.
            this.consumer = consumer;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            // Registered on the application context so it does not depend on any activity;
            // releaseResource unregisters it.
            ApplicationContext.context.registerReceiver(bleBroadcastReceiver, intentFilter);
            // Starts the first connect round straight away, with repeatTimes 0.
            connectBondedDevices();
            Logger.i("sdk init");
        }
    }

    /**
     * 连接已绑定设备
     */
    public void connectBondedDevices() {
        // Does nothing when Bluetooth is off or no MACs are bonded, so no retry loop starts in
        // that case.
        if (isBluetoothEnabled() && null != bondedMacs && !bondedMacs.isEmpty()) {
            Stream.of(bondedMacs).forEach(it -> {
                // Builds a connection up front only for MACs whose device type DeviceFactory can
                // resolve; for the rest it returns null, and the scan result supplies the
                // connection later.
                if (null == peripherals.get(it)) {
                    DeviceConnection peripheral = DeviceFactory.create(it);
                    if (peripheral != null) {
                        peripherals.put(it, peripheral);
                    } else {
                        Logger.i("no device type cache device, will create after search");
                    }
                }
            });
            // A separate list because startConnectProcess removes each MAC as it is found; working
            // on bondedMacs directly would unbind it.
            ArrayList<String> scanMacs = new ArrayList<>(bondedMacs);
            Logger.i("connect bonded devices");
            startConnectProcess(scanMacs, 0);
        }
    }

    @Override
    public void accept(AncsNotification ancsNotification) {
        if (null == ancsNotification) {
            return;
        }
        if (null == peripherals) {
            return;
        }
        for (DeviceConnection bleDevice : peripherals.values()) {
            // 目前只有手环有消息推送
            if (bleDevice.getDeviceInfo().getDeviceType() == DeviceType.Bracelet) {
                ((PedometerDevice) bleDevice).sendANCSMessage(ancsNotification.serialize());
            }
        }
    }

    /**
     * 搜索并连接已绑定设备，超时后停止搜索并在间隔后重试
     *
     * @param macs
     */
    private void startConnectProcess(List<String> macs, int repeatTimes) {
        // Cancels the previous round's timeout so only one timer chain is alive at a time.
        if (null != timeoutDisposable && !timeoutDisposable.isDisposed()) {
            timeoutDisposable.dispose();
        }
        // 搜索超时时间每次递减1s，最少5s
        final int i = repeatTimes + 1;
        // Timeout = max(5, 15 - i). Round i=1 scans 14 s, i=5 scans 10 s, and from i=10 on it
        // stays at 5 s.
        int timeout = Math.max(5, 15 - i);
        // An empty list starts no timer and no scan, so the loop ends once every MAC has been
        // found.
        if (null != macs && !macs.isEmpty()) {
            // 超时未连接成功,停止扫描
            timeoutDisposable = Observable.timer(timeout, TimeUnit.SECONDS).subscribe(time -> {
                // Ends this round's scan before the next one is scheduled.
                client.stopSearch();
                if (null != intervalDisposable && !intervalDisposable.isDisposed()) {
                    intervalDisposable.dispose();
                }
                // 重试间隔每次递增1s，最多30s
                int interval = Math.min(30, 8 + i);
                // Passes i, so the next round computes i+1 and moves both timings one step.
                intervalDisposable = Observable.timer(interval, TimeUnit.SECONDS).subscribe(times -> startConnectProcess(macs, i));
            });
            // Drops the previous round's scan subscription before starting a new one.
            if (null != connectDisposable && !connectDisposable.isDisposed()) {
                connectDisposable.dispose();
            }
            // The scanner gets a copy, because the callback below removes entries from macs while
            // the scan runs.
            connectDisposable = client.search(new ArrayList<>(macs)).subscribe(peripheral -> {
                Logger.i("searched : " + peripheral.getId());
                // 解绑广播可能未及时通知过来，此处可能搜索到已经被解绑且还在广播的设备
                if (!bondedMacs.contains(peripheral.getId())) {
                    Logger.i("搜索到可能已经被解绑的设备， 跳过连接");
                    return;
                }
                // Removes the found MAC so later rounds no longer search for it.
                macs.remove(peripheral.getId());

                ConnectionState state = ConnectionState.CONNECTION_UNINITIALIZED;
                if (peripherals.containsKey(peripheral.getId())) {
                    state = peripherals.get(peripheral.getId()).getConnectionState();
                }
                // 正在连接或已连接的设备不重复连接
                if (state != ConnectionState.CONNECT_GATT && state != ConnectionState.CONNECTED && state != ConnectionState.CONNECTING) {
                    peripheral.setConsumer(consumer);
                    peripheral.setConnectionStatusReceivers(innerConnectionStatusReceiver);
                    peripherals.put(peripheral.getId(), peripheral);
                    // Devices that do not allow auto-connect are queued on the broadcast receiver,
                    // which then drives the connect; the others connect directly.
                    if (!peripheral.isAllowAutoConnect()) {
                        bleBroadcastReceiver.add(peripheral.getId());
                        bleBroadcastReceiver.connect();
                    } else {
                        peripheral.connect();
                    }
                }
                // Runs after each hit so the loop can stop as soon as every bonded device is
                // accounted for.
                stopSearchIfNeeded();
            });
        }
    }

    /**
     * 如果所有已绑定设备都已搜索到则停止搜索
     */
    private void stopSearchIfNeeded() {
        // 统计非初始化来源的设备
        List<DeviceConnection> deviceConnections = Stream.of(peripherals.values()).filter(it -> it.getDeviceSource() != DeviceSource.INITIALIZED)
                .collect(Collectors.toList());
        if (deviceConnections.size() == bondedMacs.size()) {
            Logger.i("stopSearchIfNeeded true");
            client.stopSearch();
            if (null != intervalDisposable && !intervalDisposable.isDisposed()) {
                intervalDisposable.dispose();
            }
            if (null != timeoutDisposable && !timeoutDisposable.isDisposed()) {
                timeoutDisposable.dispose();
            }
            if (null != connectDisposable && !connectDisposable.isDisposed()) {
                connectDisposable.dispose();
            }
        }
    }

    /**
     * 通过反射关闭 Android P 上调用隐藏API的警告弹窗
     */
    @SuppressLint("PrivateApi")
    private void closeAndroidPDialog() {
        try {
            Class aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        try {
            Class cls = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
    }

    /**
     * 搜索设备，返回扫描到的设备
     *
     * @param mills
     * @return
     */
    public void search(int mills, Consumer<DeviceInfo> consumer) throws IllegalStateException {
        // Unlike stopSearch, this does not stop the bonded-device connect loop; the two scans are
        // independent subscriptions.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // Only one user search is active; starting another cancels the previous subscription.
        if (null != searchDisposable && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        // Cleared before scanning, so bind only accepts devices from the latest search, even when
        // Bluetooth is off and nothing is found.
        searchCache.clear();
        // When Bluetooth is off nothing is subscribed and the consumer is never called.
        if (isBluetoothEnabled()) {
            Logger.i("search device, timeout mills = " + mills);
            // distinct() drops emissions equal by equals(); the mills value is passed to the
            // scanner as is.
            searchDisposable = client.search(mills).distinct()
                    // 过滤已经绑定的广播设备
                    .filter(it -> !bondedMacs.contains(it.getId())).map(it -> {
                        // Caches the connection before emitting only its DeviceInfo, so a later
                        // bind can look it up by MAC.
                        searchCache.put(it.getId(), it);
                        return it.getDeviceInfo();
                    })
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .subscribe(consumer);
        }
    }

    /**
     * 停止搜索设备
     */
    public void stopSearch() throws IllegalStateException {
        // Disposes only the user search subscription, then tells the scanner to stop.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        Logger.i("stop search");
        if (null != searchDisposable && !searchDisposable.isDisposed()) {
            searchDisposable.dispose();
        }
        client.stopSearch();
    }

    /**
     * 获得已绑定设备信息
     *
     * @return 已绑定的设备信息集合
     */
    public List<DeviceInfo> getBondedDeviceInfo() {
        // Returns info only for bonded MACs that have a stored connection, in bonded-set order. A
        // bonded MAC with no factory-built connection and no scan hit yet is left out.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (null == bondedMacs || bondedMacs.isEmpty()) {
            return Collections.emptyList();
        }
        return Stream.of(bondedMacs).filter(it -> peripherals.containsKey(it)).map(it -> peripherals.get(it).getDeviceInfo()).collect(Collectors.toList());
    }

    /**
     * 根据mac查询设备信息
     *
     * 当设备未绑定或不存在时返回null
     *
     * @param mac 当前设备 MAC 标识
     * @return 绑定信息
     */
    public DeviceInfo getDeviceInfoWithMac(String mac) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // MACs that are not bonded return null even when a connection exists, for example one just
        // moved in by bind.
        if (!bondedMacs.contains(mac)) {
            return null;
        }
        DeviceConnection connection = peripherals.get(mac);
        return null == connection ? null : connection.getDeviceInfo();
    }

    /**
     * 存储搜索到的设备到连接列表中
     *
     * @param mac
     */
    public void saveBindIfNecessary(String mac) {
        // Never replaces an existing connection and does nothing for MACs missing from
        // searchCache; it has no init check.
        if (!peripherals.containsKey(mac) && searchCache.containsKey(mac)) {
            peripherals.put(mac, searchCache.get(mac));
        }
    }

    /**
     * 绑定设备
     *
     * @param deviceInfo mac
     * @param receiver   绑定回调
     */
    public void bind(DeviceInfo deviceInfo, BindReceiver receiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // A device not found by the most recent search is rejected at once, on the caller's
        // thread.
        if (searchCache.isEmpty() || !searchCache.containsKey(deviceInfo.getMac())) {
            receiver.onReceiveBindState(BindState.INVALID_DEVICE);
            return;
        }
        Logger.i("bind device");
        DeviceConnection deviceConnection = searchCache.get(deviceInfo.getMac());
        // The caller's DeviceInfo replaces the one from the scan before the connection is stored.
        deviceConnection.setDeviceInfo(deviceInfo);
        // Moves the scanned connection into peripherals so state and config calls can reach it
        // during binding; the MAC is not added to bondedMacs here.
        saveBindIfNecessary(deviceInfo.getMac());
        deviceConnection.setBindReceiver(receiver);
        deviceConnection.setConnectionStatusReceivers(innerConnectionStatusReceiver);
        deviceConnection.setConsumer(consumer);
        // Receivers and the binding flag are set before connect so the connection has them when it
        // starts.
        deviceConnection.setBinding(true);
        deviceConnection.connect();
    }

    /**
     * Same steps and checks as bind, plus setRecovery(true) on the connection before it connects.
     */
    public void bindWithRecovery(DeviceInfo deviceInfo, BindReceiver receiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (searchCache.isEmpty() || !searchCache.containsKey(deviceInfo.getMac())) {
            receiver.onReceiveBindState(BindState.INVALID_DEVICE);
            return;
        }
        Logger.i("bind device");
        DeviceConnection deviceConnection = searchCache.get(deviceInfo.getMac());
        deviceConnection.setDeviceInfo(deviceInfo);
        saveBindIfNecessary(deviceInfo.getMac());
        deviceConnection.setBindReceiver(receiver);
        deviceConnection.setConnectionStatusReceivers(innerConnectionStatusReceiver);
        deviceConnection.setConsumer(consumer);
        deviceConnection.setBinding(true);
        deviceConnection.setRecovery(true);
        deviceConnection.connect();
    }

    /**
     * 注册数据接收回调
     *
     * @param consumer
     */
    public void registerDataReceiver(Consumer<AbstractMeasureData> consumer) throws IllegalStateException {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // Only affects connections that call setConsumer after this; existing connections keep the
        // consumer they were given.
        this.consumer = consumer;
    }

    /**
     * 注册蓝牙连接状态回调
     *
     * @param receiver
     */
    public void registerConnectionStatusReceiver(ConnectionStateReceiver receiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // The dispatcher is shared by every connection, so a receiver registered here hears state
        // changes for all devices.
        innerConnectionStatusReceiver.register(receiver);
    }

    /**
     * 注销蓝牙连接状态回调
     *
     * @param receiver
     */
    public void unRegisterConnectionStatusReceiver(ConnectionStateReceiver receiver) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // Removes the receiver from the shared dispatcher, so it stops hearing state changes for
        // all devices.
        innerConnectionStatusReceiver.unRegister(receiver);
    }

    /**
     * 解绑设备并断开连接
     *
     * @hide
     */
    public boolean unBind(String macAddress) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        Logger.i("unbind device");
        // Removed from bondedMacs first, so a scan hit arriving during the disconnect is skipped
        // by the connect loop.
        bondedMacs.remove(macAddress);
        final DeviceConnection connection = peripherals.get(macAddress);
        if (null != connection) {
            connection.disconnect();
        }
        peripherals.remove(macAddress);
        // Returns true whether or not the MAC had a connection.
        return true;
    }

    /**
     * 查询设备连接状态
     *
     * @param mac
     * @return
     */
    public ConnectionState getDeviceConnectState(String mac) {
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        // Unknown MACs report CONNECTION_UNINITIALIZED instead of null.
        if (!peripherals.containsKey(mac)) {
            return ConnectionState.CONNECTION_UNINITIALIZED;
        } else {
            // The non-null check covers the entry being removed by another thread between
            // containsKey and get.
            return Objects.requireNonNull(peripherals.get(mac)).getConnectionState();
        }
    }

    /**
     * 更新设备指定配置项
     *
     * @param mac      设备标识
     * @param config   配置项
     * @param consumer 更新回调
     */
    @SuppressLint("CheckResult")
    public void updateConfig(String mac, AbstractConfig config, Consumer<ConfigStatus> consumer) {
        // Null config, unknown MAC and not-CONNECTED are reported synchronously on the caller's
        // thread. Otherwise the latch is handed to the connection and an io-thread task waits up
        // to 3 s, reporting SUCCESS if the latch reaches zero in time or SETTING_TIMEOUT if not,
        // on the main thread.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        Logger.i("update config " + (null == config ? null : config.getCommand()));
        try {
            if (null == config) {
                consumer.accept(ConfigStatus.UN_SUPPORT_CONFIG_ITEM);
                return;
            }
            if (!peripherals.containsKey(mac)) {
                consumer.accept(ConfigStatus.DEVICE_NOT_FOUND);
                return;
            }
            // A single count, so one countDown by the connection is enough to report SUCCESS.
            CountDownLatch countDownLatch = new CountDownLatch(1);
            if (peripherals.get(mac).getConnectionState() != ConnectionState.CONNECTED) {
                consumer.accept(ConfigStatus.DEVICE_NOT_CONNECTED);
                return;
            }
            peripherals.get(mac).updateConfig(config, countDownLatch);
            Observable.create((ObservableOnSubscribe<ConfigStatus>) emitter -> {
                // Blocks an io thread, not the caller, for at most 3 seconds.
                boolean flag = countDownLatch.await(3, TimeUnit.SECONDS);
                if (!flag) {
                    emitter.onNext(ConfigStatus.SETTING_TIMEOUT);
                } else {
                    emitter.onNext(ConfigStatus.SUCCESS);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(status -> consumer.accept(status));
        } catch (Exception e) {
            // Any exception before the observable is subscribed is reported as FAILED; an
            // exception thrown by the consumer itself is only logged.
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(ConfigStatus.FAILED);
            } catch (Exception innerException) {
                Logger.e(innerException, Optional.ofNullable(innerException.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * 设置表盘
     *
     * @param mac
     * @param config
     * @param consumer
     */
    @SuppressLint("CheckResult")
    public void setDialPlate(String mac, FileDialPlate config, Consumer<ConfigStatus> consumer) {
        // Same checks as updateConfig, but the result comes from the pedometer device through the
        // consumer, with no 3-second wait here.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        Logger.i("update config " + (null == config ? null : config.getCommand()));
        try {
            if (null == config) {
                consumer.accept(ConfigStatus.UN_SUPPORT_CONFIG_ITEM);
                return;
            }
            if (!peripherals.containsKey(mac)) {
                consumer.accept(ConfigStatus.DEVICE_NOT_FOUND);
                return;
            }
            // The cast assumes a PedometerDevice; any other type throws ClassCastException, which
            // the catch turns into FAILED.
            PedometerDevice pedometerDevice = (PedometerDevice) peripherals.get(mac);
            if (pedometerDevice.getConnectionState() != ConnectionState.CONNECTED) {
                consumer.accept(ConfigStatus.DEVICE_NOT_CONNECTED);
                return;
            }
            pedometerDevice.setDialPlate(config, consumer);
        } catch (Exception e) {
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(ConfigStatus.FAILED);
            } catch (Exception innerException) {
                Logger.e(innerException, Optional.ofNullable(innerException.getMessage()).orElse("NPE"));
            }
        }
    }


    /**
     * 其他厂商需要随机数配对
     *
     * @param mac          设备对应mac地址
     * @param randomNumber 设备上实际展示的随机数
     */
    public void inputRandomNumber(String mac, String randomNumber) {
        // Throws for an unknown MAC (IllegalStateException) or a device that is not a
        // PedometerDevice (IllegalArgumentException); otherwise it passes the code shown on the
        // device to it.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (!peripherals.containsKey(mac)) {
            throw new IllegalStateException("illegal mac address");
        }
        DeviceConnection device = peripherals.get(mac);
        if (device instanceof PedometerDevice) {
            ((PedometerDevice) device).writeRandomNumber(randomNumber);
        } else {
            throw new IllegalArgumentException("当前设备无需随机数配对");
        }
    }

    /**
     * 输入厂商内部真实设备ID，当前不做任何处理
     *
     * @param mac      设备对应mac地址
     * @param deviceId 设备ID
     */
    public void inputDeviceId(String mac, String deviceId) {
    }

    /**
     * 同步细项数据，自发请求数据示例
     *
     * @param mac  设备对应mac地址
     * @param data 同步请求数据
     */
    public void syncData(String mac, SynchronizeData data) {
        // Requires a known PedometerDevice, the same rules as inputRandomNumber. The request is
        // sent through updateConfig with a null latch, so no completion status comes back.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (!peripherals.containsKey(mac)) {
            throw new IllegalStateException("illegal mac address");
        }
        DeviceConnection device = peripherals.get(mac);
        if (device instanceof PedometerDevice) {
            device.updateConfig(data, null);
        } else {
            throw new IllegalArgumentException("当前设备无需随机数配对");
        }
    }

    /**
     * 当前蓝牙是否可用状态
     *
     * @return
     */
    public boolean isBluetoothEnabled() {
        // Delegates to the scanner; connectBondedDevices and search both rely on this check.
        return client.isBluetoothEnabled();
    }

    /**
     * 释放内部资源，将断开所有连接，并清除缓存数据
     */
    public void releaseResource() {
        // Disconnects every connection, cancels the connect-loop timers and scan, then
        // unsubscribes ANCS and unregisters the receiver. Those last two steps ignore any
        // exception, such as unregisterReceiver throwing when the receiver was never registered.
        // Clearing all maps and resetting the flag lets init run fresh.
        if (!peripherals.isEmpty()) {
            Stream.of(peripherals.values()).forEach(it -> it.disconnect());
        }
        if (null != timeoutDisposable) {
            timeoutDisposable.dispose();
        }
        if (null != intervalDisposable) {
            intervalDisposable.dispose();
        }
        if (null != connectDisposable) {
            connectDisposable.dispose();
        }
        if (client != null) {
            client.stopSearch();
        }
        try {
            AncsManager.getInstance().unsubscribe();
        } catch (Exception e) {

        }
        try {
            ApplicationContext.context.unregisterReceiver(bleBroadcastReceiver);
        } catch (Exception e) {

        }
        peripherals.clear();
        searchCache.clear();
        bondedMacs.clear();
        initialized = false;
    }

    /**
     * 读取电池信息
     *
     * @param mac
     * @param consumer
     */
    public void readBatteryInfo(String mac, Consumer<BatteryInfo> consumer) {
        // A null consumer makes this a no-op. Unknown MACs, non-pedometer devices and any
        // exception all answer null, so callers must handle null as "no battery info".
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (null == consumer) {
            return;
        }
        try {
            if (!peripherals.containsKey(mac)) {
                consumer.accept(null);
                return;
            }
            DeviceConnection device = peripherals.get(mac);
            if (device instanceof PedometerDevice) {
                ((PedometerDevice) device).readBatteryInfo(consumer);
            } else {
                consumer.accept(null);
            }
        } catch (Exception e) {
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(null);
            } catch (Exception e1) {
                Logger.e(e1, Optional.ofNullable(e1.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * 扫描wifi列表
     *
     * @param mac
     * @param consumer
     */
    public void scanWifi(String mac, Consumer<WifiInfo> consumer) {
        // Only WifiDevice connections can scan; other types throw inside the try, so the consumer
        // receives null, the same as for an unknown MAC.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (null == consumer) {
            return;
        }
        try {
            if (!peripherals.containsKey(mac)) {
                consumer.accept(null);
                return;
            }
            DeviceConnection device = peripherals.get(mac);
            if (device == null) {
                throw new IllegalStateException("设备不存在");
            } else if (device instanceof WifiDevice) {
                ((WifiDevice) device).scanWifi(consumer);
            } else {
                throw new IllegalStateException("当前设备不支持配置WIFI");
            }
        } catch (Exception e) {
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(null);
            } catch (Exception e1) {
                Logger.e(e1, Optional.ofNullable(e1.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * 配置WIFI
     *
     * @param mac
     * @param ssid
     * @param password
     * @param encryption 加密方式
     * @param consumer
     */
    public void configWifi(String mac, String ssid, byte[] password, int encryption, Consumer<WifiConnectState> consumer) {
        // The cast assumes a WifiDevice. Any other type or an unknown MAC yields
        // WifiConnectState.UNKNOWN. Note that the delegate takes the password before the ssid.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (null == consumer) {
            return;
        }
        try {
            if (!peripherals.containsKey(mac)) {
                consumer.accept(WifiConnectState.UNKNOWN);
                return;
            }
            DeviceConnection device = peripherals.get(mac);
            ((WifiDevice) device).configWifi(password, ssid, encryption, consumer);
        } catch (Exception e) {
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(WifiConnectState.UNKNOWN);
            } catch (Exception e1) {
                Logger.e(e1, Optional.ofNullable(e1.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * 获取wifi连接状态
     *
     * @param mac
     * @param consumer
     */
    public void getWifiConnectStatus(String mac, Consumer<WifiConnectState> consumer) {
        // An unknown MAC, a non-WifiDevice (ClassCastException) or any other exception all report
        // WifiConnectState.UNKNOWN.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        if (null == consumer) {
            return;
        }
        try {
            if (!peripherals.containsKey(mac)) {
                consumer.accept(WifiConnectState.UNKNOWN);
                return;
            }
            DeviceConnection device = peripherals.get(mac);
            ((WifiDevice) device).getWifiConnectStatus(consumer);
        } catch (Exception e) {
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            try {
                consumer.accept(WifiConnectState.UNKNOWN);
            } catch (Exception e1) {
                Logger.e(e1, Optional.ofNullable(e1.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * 重置WIFI
     *
     * @param mac
     */
    public void resetWifi(String mac) {
        // No callback; an unknown MAC returns silently and other failures, such as a
        // non-WifiDevice cast, are only logged.
        if (!initialized) {
            throw new IllegalStateException("unInitialized");
        }
        try {
            if (!peripherals.containsKey(mac)) {
                return;
            }
            DeviceConnection device = peripherals.get(mac);
            ((WifiDevice) device).resetWifi();
        } catch (Exception e) {
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
    }

    /**
     * 获取天气数据，此api会产生网络开销
     *
     * @param lng      经度
     * @param lat      纬度
     * @param adCode   城市代码
     * @param consumer 订阅
     */
    @SuppressLint("CheckResult")
    public static void getWeathers(double lng, double lat, String adCode, Consumer<Weathers> consumer) {
        // Static and needs no init. It POSTs a JSON body with lng, lat and adCode on an io thread,
        // parses the response's "data" object into Weathers, and calls the consumer on the main
        // thread.
        Observable.create((ObservableEmitter<Weathers> emitter) -> {
            HttpsURLConnection httpUrlConnection = HttpHelper.createPostConnection("https://api-r1.example/device-rest/api/weather/v1.0/local/weather/get");
            JSONObject requestObject = new JSONObject();
            requestObject.put("lng", lng);
            requestObject.put("lat", lat);
            requestObject.put("adCode", adCode);
            HttpHelper.setRequestBody(httpUrlConnection, requestObject);
            int statusCode = httpUrlConnection.getResponseCode();
            if (statusCode != HttpsURLConnection.HTTP_OK) {
                Logger.e("Could not retrieve response code from HttpUrlConnection." + statusCode);
                // RxJava 2 rejects a null onNext as an error, so a non-200 status reaches the
                // error handler below, which passes null to the consumer.
                emitter.onNext(null);
            } else {
                String result = HttpHelper.getResponseBody(httpUrlConnection);
                JSONObject resultObject = new JSONObject(result);
                JSONObject data = resultObject.optJSONObject("data");
                // optJSONObject yields null when "data" is missing or not an object;
                // Weathers.fromJSONObject receives that value as is.
                Weathers weathers = Weathers.fromJSONObject(data);
                emitter.onNext(weathers);
            }

        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(it -> {
                    if (null != consumer) {
                        consumer.accept(it);
                    }
                }, it -> {
                    // Network, JSON and parsing errors all reach the consumer as null; a null
                    // consumer is tolerated on both paths.
                    if (null != consumer) {
                        consumer.accept(null);
                    }
                });
    }


    /**
     * 断开所有设备连接并清空连接列表
     *
     * @hide
     */
    public void markUserDisconnect() {
        // Has no init check and keeps bondedMacs and searchCache, so bonded devices can be
        // reconnected later by connectBondedDevices.
        Stream.of(peripherals.values()).forEach(it -> it.disconnect());
        peripherals.clear();
    }

    /**
     * Replaces the whole set; a null list keeps the current contents.
     */
    private void setBondedMacs(List<String> macs) {
        if (null != macs) {
            bondedMacs.clear();
            bondedMacs.addAll(macs);
        }
    }

    /**
     * 根据mac查询到当前设备
     *
     * @param mac
     * @return
     * @hide
     */
    public DeviceConnection getPeripheral(String mac) {
        // Looks in live connections first, then falls back to the latest search results.
        DeviceConnection deviceConnection = peripherals.get(mac);
        if (null == deviceConnection) {
            deviceConnection = searchCache.get(mac);
        }
        return deviceConnection;
    }

    /**
     * 动态添加支持的绑定信息
     *
     * @param mac
     * @hide
     */
    public void addBondedMac(String mac) {
        // Null or empty MACs are ignored; the set drops duplicates. Adding a MAC here lets the
        // connect loop and getBondedDeviceInfo count it.
        if (!TextUtils.isEmpty(mac)) {
            bondedMacs.add(mac);
        }
    }

    /**
     * 设置是否打开调试日志
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
        // Applies to Logger globally, so it also affects logging before init.
        Logger.setDebug(debug);
    }

    /**
     * 获取蓝牙广播接收器
     *
     * @return
     * @hide
     */
    public BluetoothStateReceiver getBleBroadcastReceiver() {
        // Exposed so other components can queue devices on the same receiver that init registered.
        return bleBroadcastReceiver;
    }
}
