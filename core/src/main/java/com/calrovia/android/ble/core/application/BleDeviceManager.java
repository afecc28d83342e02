/*
 * Singleton that connects the host app to BLE peripherals: it stores the app and user ids, loads
 * DeviceEntry plugins, registers a broadcast receiver, and keeps bonded devices connected through
 * a repeating search-and-connect loop. Two maps hold devices: peripherals (keyed by mac) for bound
 * or connecting devices, and searchCache for results of the latest user search(). bind() moves a
 * searched device from searchCache into peripherals and connects it, while unBind() and
 * releaseResource() tear state down. Most public calls need init() first and throw
 * IllegalStateException otherwise; releaseResource() clears initialized so init() can run again.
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
import com.calrovia.android.ble.core.callback.ConnectionStateNotifier;
import com.calrovia.android.ble.core.ConnectReceiver;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.BluetoothClient;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import io.reactivex.Observable;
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
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BleDeviceManager {

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static BleDeviceManager defaultManager = new BleDeviceManager();
    /**
     * Static and concurrent because reconnect callbacks, bind and unbind all read and write it;
     * keyed by the device id, which is used as the mac.
     */
    private static Map<String, Peripheral> peripherals = new ConcurrentHashMap<>();
    /**
     * Filled only by search() and cleared at the start of each search, so bind() only accepts
     * devices from the most recent search.
     */
    private Map<String, Peripheral> searchCache = new HashMap<>();
    /**
     * Set at the end of plugin loading in init() and cleared by releaseResource(); the guard
     * checked by most public methods.
     */
    private boolean initialized;
    private BluetoothClient client;
    private ConnectionStateNotifier innerConnectionStatusReceiver;
    /**
     * Subscription of the user-facing search(), disposed before each new search and by
     * stopSearch().
     */
    private Disposable searchDisposable;
    /**
     * Timer that ends one search round of the bonded-device loop.
     */
    private Disposable timeoutDisposable;
    /**
     * Pause between the end of one search round and the start of the next.
     */
    private Disposable intervalDisposable;
    /**
     * Subscription to the bonded-device search of the current round.
     */
    private Disposable connectDisposable;
    /**
     * Measurement sink handed to each peripheral when it is connected or bound; replacing it later
     * does not change peripherals already given the old one.
     */
    private Consumer<AbstractMeasureData> consumer;
    /**
     * Copy-on-write set, so the search callback can read it while unBind() or addBondedMac()
     * change it; duplicate macs collapse to one entry.
     */
    private Set<String> bondedMacs;
    private ConnectReceiver bleBroadcastReceiver;
    /**
     * Keyed by each plugin's concrete class, so getDevice() needs the implementation class, not an
     * interface.
     */
    private Map<Class<? extends DeviceEntry>, DeviceEntry> deviceEntries;

    private BleDeviceManager() {
        client = BluetoothClient.getClient();
        innerConnectionStatusReceiver = new ConnectionStateNotifier();
        bondedMacs = new CopyOnWriteArraySet<>();
        bleBroadcastReceiver = new ConnectReceiver();
        deviceEntries = new HashMap<>();
    }

    public static BleDeviceManager getDefaultManager() {
        return defaultManager;
    }

    public void init(Context context,
                     String appId,
                     String userId,
                     List<String> bondedMacAddress,
                     Consumer<AbstractMeasureData> dataReceiverListener) {
        init(context, appId, userId, false, bondedMacAddress, dataReceiverListener);
    }

    public void init(Context context,
                     String appId,
                     String userId,
                     boolean clientTestEnabled,
                     List<String> bondedMacAddress,
                     Consumer<AbstractMeasureData> dataReceiverListener) {

        // A second call is ignored, including its ids, bonded macs and data listener.
        if (initialized) return;
        ApplicationContext.context = context.getApplicationContext();
        ApplicationContext.putParams("appId", appId);
        ApplicationContext.putParams("userId", userId);
        // The test flag is stored only when true; a false value leaves any earlier entry in place.
        if (clientTestEnabled) ApplicationContext.putParams("ctei", clientTestEnabled);
        setBondedMacs(bondedMacAddress);
        // Each plugin gets init(this) before initialized becomes true, so during that call
        // isInitialized() still returns false.
        ServiceLoader<DeviceEntry> deviceEntryServiceLoader = ServiceLoader.load(DeviceEntry.class);
        deviceEntryServiceLoader.iterator().forEachRemaining(deviceEntry -> {
            deviceEntry.init(this);
            deviceEntries.put(deviceEntry.getClass(), deviceEntry);
        });
        initialized = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) closeAndroidPDialog();
        consumer = dataReceiverListener;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered on the application context stored above; releaseResource() unregisters it.
        ApplicationContext.context.registerReceiver(bleBroadcastReceiver, filter);

        // Runs last, after the data consumer is set, so peripherals connected here get the
        // listener.
        connectBondedDevices();
        Log.i(EventType.NOR, "sdk initialized");
    }

    public void connectBondedDevices() {
        // With Bluetooth off this returns without scheduling a retry; a later call is needed to
        // start the loop.
        if (!isBluetoothEnabled()) return;
        if (bondedMacs == null || bondedMacs.isEmpty()) {
            Log.e(EventType.NOR, "bonded devices is empty");
            return;
        }
        Stream.of(bondedMacs).forEach(e -> {
            // Peripherals already present are kept; for unknown macs the factory may return null,
            // and such devices are added later from search results.
            if (peripherals.get(e) == null) {
                Peripheral bleDevice = PeripheralFactory.create(e);
                if (bleDevice != null) {
                    peripherals.put(e, bleDevice);
                } else {
                    Log.i(EventType.NOR, "no device type cache device, will create after search");
                }
            }
        });
        // Copy so the loop can remove found macs without touching bondedMacs.
        List<String> pendingMacs = new ArrayList<>(bondedMacs);
        Log.i(EventType.NOR, "connect bonded devices");
        // Level 0 makes the first round use a 14 s search and a 9 s pause.
        startConnectProcess(pendingMacs, 0);
    }

    /**
     * 搜索全部已经绑定的设备 并连接
     */
    private void startConnectProcess(List<String> pendingMacs, int timeLevel) {
        // 如果上一轮循环还在执行的话，则停止
        if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) timeoutDisposable.dispose();
        // Rounds grow the level by one: level 1 gives search max(5, 14) = 14 s, pause min(30, 9) =
        // 9 s; level 10 gives 5 s and 18 s; from level 22 on the pause stays at 30 s.
        int currentLevel = timeLevel + 1;
        // An empty list schedules nothing, so the loop ends here with the previous timer already
        // disposed.
        if (pendingMacs != null && !pendingMacs.isEmpty()) {
            // 最后一次间隔至少是5， 最长间隔是15
            int searchDuration = Math.max(5, 15 - currentLevel);
            // The timer stops the scan and schedules the next round with the same list, which by
            // then holds only macs not yet found.
            timeoutDisposable = Observable.timer(searchDuration, TimeUnit.SECONDS).subscribe(v -> {
                        client.stopSearch();
                        // 如果上一轮还在执行的话，先停掉
                        if (intervalDisposable != null && !intervalDisposable.isDisposed()) intervalDisposable.dispose();
                        // 重新计时多少秒开启下一个循环， 最长间隔30s
                        intervalDisposable = Observable.timer(Math.min(30, 8 + currentLevel), TimeUnit.SECONDS).subscribe(v1 -> startConnectProcess(pendingMacs, currentLevel));
                    }
            );
            // 如果上一轮还在执行的话，则停止
            if (connectDisposable != null && !connectDisposable.isDisposed()) connectDisposable.dispose();
            // The search gets its own copy while the callback removes entries from pendingMacs.
            connectDisposable = client.search(new ArrayList<>(pendingMacs)).subscribe(device -> {
                // Search results are peripheral objects whose id is the mac.
                Log.i(EventType.NOR, device.getId(), "searched : " + device.getId());
                // Macs unbound while the loop runs are skipped here, because unBind() removes them
                // from bondedMacs first.
                if (!bondedMacs.contains(device.getId())) {
                    Log.i(EventType.NOR, device.getId(), "\u641c\u7d22\u5230\u53ef\u80fd\u5df2\u7ecf\u88ab\u89e3\u7ed1\u7684\u8bbe\u5907\uff0c \u8df3\u8fc7\u8fde\u63a5");
                    return;
                }
                // 移除当前列表，搜索到的就从循环中移除
                pendingMacs.remove(device.getId());
                // check是否已链接
                ConnectionState state = ConnectionState.CONNECTION_UNINITIALIZED;
                // A mac with no stored peripheral counts as uninitialized and is connected below.
                if (peripherals.containsKey(device.getId())) {
                    state = peripherals.get(device.getId()).getConnectionState();
                }
                Log.i(EventType.NOR, device.getId(), "connect state : " + state);
                // Devices already connecting or connected are left alone so a second connect is
                // not started; otherwise the search result replaces any stored peripheral.
                if (state != ConnectionState.CONNECT_GATT && state != ConnectionState.CONNECTED && state != ConnectionState.CONNECTING) {
                    device.setConsumer(consumer);
                    device.setConnectionStatusReceivers(innerConnectionStatusReceiver);
                    peripherals.put(device.getId(), device);
                    // Devices without auto-connect are handed to the broadcast receiver, which
                    // performs the connect.
                    if (!device.isAllowAutoConnect()) {
                        bleBroadcastReceiver.add(device.getId());
                        bleBroadcastReceiver.connect();
                    } else {
                        device.connect();
                    }
                }
                // Checked after every found device, so the loop can end before the round timer
                // fires.
                stopSearchIfNeeded();
            });
        }
    }

    private void stopSearchIfNeeded() {
        // Peripherals whose source is INITIALIZED are not counted as found yet.
        List<Peripheral> connectedDevices = Stream.of(peripherals.values()).filter(e -> e.getDeviceSource() != DeviceSource.INITIALIZED).collect(Collectors.toList());
        // Compares counts, not which macs: with 3 bonded macs the search and all three loop
        // subscriptions stop once 3 peripherals have a source other than INITIALIZED.
        if (connectedDevices.size() == bondedMacs.size()) {
            Log.i(EventType.NOR, "stopSearchIfNeeded true");
            client.stopSearch();
            if (intervalDisposable != null && !intervalDisposable.isDisposed()) intervalDisposable.dispose();
            if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) timeoutDisposable.dispose();
            if (connectDisposable != null && !connectDisposable.isDisposed()) connectDisposable.dispose();
        }
    }

    /**
     * 关闭android p 以上版本因API弹窗提示
     */
    @SuppressLint("PrivateApi")
    private void closeAndroidPDialog() {
        // Each reflective step has its own try, so a failure in the first does not skip the
        // second; failures are only logged.
        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            Log.e(EventType.NOR, e.getMessage());
        }

        try {
            Class mActivityThreadClass = Class.forName("android.app.ActivityThread");
            Method currentActivityThreadMethod = mActivityThreadClass.getDeclaredMethod("currentActivityThread");
            currentActivityThreadMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver.
            Object activityThread = currentActivityThreadMethod.invoke(null);
            Field mHiddenApiWarningShownField = mActivityThreadClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShownField.setAccessible(true);
            // Sets the flag on the current ActivityThread so the platform treats its hidden-API
            // warning as already shown.
            mHiddenApiWarningShownField.setBoolean(activityThread, true);
        } catch (Exception e) {
            Log.e(EventType.NOR, e.getMessage());
        }

    }


    /**
     * Bonded macs are filtered out, so results list only new devices; each result is cached for
     * bind() and emitted as DeviceInfo.
     */
    public void search(int timeoutMills, Consumer<DeviceInfo> searchResultReceiver) throws IllegalStateException {
        if (!initialized) throw new IllegalStateException("unInitialized");
        if (searchDisposable != null && !searchDisposable.isDisposed()) searchDisposable.dispose();
        // The cache is cleared even when Bluetooth is off, so bind() after such a call reports
        // INVALID_DEVICE.
        searchCache.clear();
        if (!isBluetoothEnabled()) return;
        Log.i(EventType.NOR, "search device, timeout mills = " + timeoutMills);
        // distinct() relies on the equality defined by Peripheral.
        searchDisposable = client.search(timeoutMills).distinct().filter(ble -> !bondedMacs.contains(ble.getId())).map(peripheral -> {
            searchCache.put(peripheral.getId(), peripheral);
            return peripheral.getDeviceInfo();
        }).subscribeOn(AndroidSchedulers.mainThread()).subscribe(searchResultReceiver);
    }

    /**
     * Stops only the user search subscription and the client scan; the bonded-device loop timers
     * stay scheduled.
     */
    public void stopSearch() throws IllegalStateException {
        if (!initialized) throw new IllegalStateException("unInitialized");
        Log.i(EventType.NOR, "stop search");
        if (searchDisposable != null && !searchDisposable.isDisposed()) searchDisposable.dispose();
        client.stopSearch();
    }

    public List<DeviceInfo> getBondedDeviceInfo() {
        if (!initialized) throw new IllegalStateException("unInitialized");
        // Result order follows the insertion order of the copy-on-write set.
        if (bondedMacs == null || bondedMacs.isEmpty()) return Collections.emptyList();
        // Bonded macs without an entry in peripherals are skipped.
        return Stream.of(bondedMacs).map(mac -> peripherals.get(mac)).filter(Objects::nonNull).map(Peripheral::getDeviceInfo).collect(Collectors.toList());
    }


    public DeviceInfo getDeviceInfoWithMac(String mac) {
        if (!initialized) throw new IllegalStateException("unInitialized");
        // Returns null both for macs not bonded and for bonded macs with no peripheral yet.
        if (!bondedMacs.contains(mac)) return null;
        Peripheral bleDevice = peripherals.get(mac);
        return bleDevice == null ? null : bleDevice.getDeviceInfo();
    }

    /**
     * An existing peripherals entry is never replaced; macs missing from both maps are ignored.
     */
    public void saveBindIfNecessary(String mac) {
        if (!peripherals.containsKey(mac)) {
            if (searchCache.containsKey(mac)) {
                peripherals.put(mac, searchCache.get(mac));
            }
        }
    }

    public void bind(DeviceInfo deviceInfo, BindReceiver receiver) {
        if (!initialized) throw new IllegalStateException("unInitialized");
        // The device must come from the most recent search(); otherwise the receiver gets
        // INVALID_DEVICE at once, on the caller's thread.
        if (searchCache.isEmpty() || !searchCache.containsKey(deviceInfo.getMac())) {
            receiver.onReceiveBindState(BindState.INVALID_DEVICE);
            return;
        }
        Log.i(EventType.NOR, "bind device");
        Peripheral bleDevice = searchCache.get(deviceInfo.getMac());
        // Device info is set before the object is stored, so peripherals and searchCache share the
        // same updated instance.
        bleDevice.setDeviceInfo(deviceInfo);
        saveBindIfNecessary(deviceInfo.getMac());
        bleDevice.setBindReceiver(receiver);
        bleDevice.setConnectionStatusReceivers(innerConnectionStatusReceiver);
        bleDevice.setConsumer(consumer);
        // Binding does not add the mac to bondedMacs; addBondedMac() does that.
        bleDevice.setBinding(true);
        bleDevice.connect();
    }

    /**
     * Same steps as bind(), plus the recovery flag set before connect().
     */
    public void bindWithRecovery(DeviceInfo deviceInfo, BindReceiver receiver) {
        if (!initialized) throw new IllegalStateException("unInitialized");
        if (searchCache.isEmpty() || !searchCache.containsKey(deviceInfo.getMac())) {
            receiver.onReceiveBindState(BindState.INVALID_DEVICE);
            return;
        }
        Log.i(EventType.NOR, "bind device");
        Peripheral bleDevice = searchCache.get(deviceInfo.getMac());
        bleDevice.setDeviceInfo(deviceInfo);
        saveBindIfNecessary(deviceInfo.getMac());
        bleDevice.setBindReceiver(receiver);
        bleDevice.setConnectionStatusReceivers(innerConnectionStatusReceiver);
        bleDevice.setConsumer(consumer);
        bleDevice.setBinding(true);
        // Set before connect() so the peripheral has the flag when the connection starts.
        bleDevice.setRecovery(true);
        bleDevice.connect();
    }

    public void registerDataReceiver(Consumer<AbstractMeasureData> dataReceiverListener) throws IllegalStateException {
        if (!initialized) throw new IllegalStateException("unInitialized");
        this.consumer = dataReceiverListener;
    }

    public void registerConnectionStatusReceiver(ConnectionStateReceiver listener) {
        if (!initialized) throw new IllegalStateException("unInitialized");
        innerConnectionStatusReceiver.register(listener);
    }

    public void unRegisterConnectionStatusReceiver(ConnectionStateReceiver listener) {
        if (!initialized) throw new IllegalStateException("unInitialized");
        innerConnectionStatusReceiver.unRegister(listener);
    }

    /**
     * The mac leaves bondedMacs before the disconnect so a running reconnect loop skips it; always
     * returns true, even for unknown macs.
     */
    public boolean unBind(String mac) {
        if (!initialized) throw new IllegalStateException("unInitialized");
        Log.i(EventType.NOR, mac, "unbind device");
        bondedMacs.remove(mac);
        Peripheral bleDevice = peripherals.get(mac);
        if (bleDevice != null) {
            bleDevice.disconnect();
        }
        peripherals.remove(mac);
        return true;
    }

    public ConnectionState getDeviceConnectState(String mac) {
        if (!initialized) throw new IllegalStateException("unInitialized");
        // Unknown macs report CONNECTION_UNINITIALIZED instead of throwing.
        if (!peripherals.containsKey(mac)) return ConnectionState.CONNECTION_UNINITIALIZED;
        return Objects.requireNonNull(peripherals.get(mac)).getConnectionState();
    }

    @SuppressLint("CheckResult")
    public void updateConfig(String mac,
                             AbstractConfig config,
                             Consumer<ConfigStatus> status) {
        // Early results (unsupported, not found, not connected, FAILED) reach status on the
        // caller's thread; the timed result arrives later on the main thread.
        if (!initialized) throw new IllegalStateException("unInitialized");
        Log.i(EventType.NOR, mac, "update config " + (config == null ? null : config.getCommand()));
        try {
            if (config == null) {
                status.accept(ConfigStatus.UN_SUPPORT_CONFIG_ITEM);
                return;
            }

            if (!peripherals.containsKey(mac)) {
                status.accept(ConfigStatus.DEVICE_NOT_FOUND);
                return;
            }

            // The latch is passed to the peripheral with the config; the result depends on whether
            // it reaches zero within 3 s.
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            if (peripherals.get(mac).getConnectionState() != ConnectionState.CONNECTED) {
                status.accept(ConfigStatus.DEVICE_NOT_CONNECTED);
                return;
            }

            peripherals.get(mac).updateConfig(config, countDownLatch);
            // 在IO线程等待设备应答，最多3秒
            Observable.create((ObservableOnSubscribe<ConfigStatus>) emitter -> {
                // The wait runs on an IO thread so the caller is not blocked.
                if (!countDownLatch.await(3, TimeUnit.SECONDS)) {
                    emitter.onNext(ConfigStatus.SETTING_TIMEOUT);
                } else {
                    emitter.onNext(ConfigStatus.SUCCESS);
                }
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(status::accept);
        } catch (Exception e) {
            // Synchronous errors are logged (with NPE when the message is null) and reported as
            // FAILED.
            Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            // The nested try keeps an exception thrown by the status consumer itself from
            // escaping.
            try {
                status.accept(ConfigStatus.FAILED);
            } catch (Exception e1) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e1.getMessage()).orElse("NPE"));
            }

        }
    }

    public void inputDeviceId(String mac, String deviceId) {
        // ignore
    }

    public boolean isBluetoothEnabled() {
        return client.isBluetoothEnabled();
    }

    /**
     * Disconnects and clears everything and resets initialized so init() can run again;
     * deviceEntries is kept, and a later init() replaces its values by class.
     */
    public void releaseResource() {
        if (!peripherals.isEmpty()) {
            Stream.of(peripherals.values()).forEach(Peripheral::disconnect);
        }
        if (client != null) client.stopSearch();
        if (intervalDisposable != null && !intervalDisposable.isDisposed()) intervalDisposable.dispose();
        if (timeoutDisposable != null && !timeoutDisposable.isDisposed()) timeoutDisposable.dispose();
        if (connectDisposable != null && !connectDisposable.isDisposed()) connectDisposable.dispose();
        // The receiver is released before plugins are destroyed and before it is unregistered.
        bleBroadcastReceiver.release();
        if (deviceEntries != null) {
            for (Map.Entry<Class<? extends DeviceEntry>, DeviceEntry> deviceEntryClassDeviceEntryEntry : deviceEntries.entrySet()) {
                deviceEntryClassDeviceEntryEntry.getValue().destroy();
            }
        }

        // Unregistering throws if the receiver is not registered; that exception is ignored.
        try {
            ApplicationContext.context.unregisterReceiver(bleBroadcastReceiver);
        } catch (Exception ignored) {
        }
        peripherals.clear();
        searchCache.clear();
        bondedMacs.clear();
        this.initialized = false;
    }

    /**
     * Bonded macs are kept, so connectBondedDevices() can rebuild and reconnect the peripherals
     * later.
     */
    public void markUserDisconnect() {
        Stream.of(peripherals.values()).forEach(e -> e.disconnect());
        peripherals.clear();
    }

    private void setBondedMacs(List<String> bondedMacAddress) {
        // A null list leaves the current set unchanged; otherwise the set is replaced.
        if (bondedMacAddress != null) {
            this.bondedMacs.clear();
            this.bondedMacs.addAll(bondedMacAddress);
        }
    }

    /**
     * Looks in peripherals first, then the latest search results; null if neither has the mac.
     */
    public Peripheral getPeripheral(String mac) {
        Peripheral bleDevice = peripherals.get(mac);
        if (bleDevice == null) {
            bleDevice = searchCache.get(mac);
        }
        return bleDevice;
    }

    /**
     * Returns the live static map, so callers see and make changes to the manager's state.
     */
    public Map<String, Peripheral> getPeripheral() {
        return peripherals;
    }

    /**
     * Null or empty macs are ignored; the set drops duplicates.
     */
    public void addBondedMac(String bondedMac) {
        if (!TextUtils.isEmpty(bondedMac)) {
            bondedMacs.add(bondedMac);
        }
    }

    /**
     * Stored under the log key; needs no init(), so it can be set before init().
     */
    public void setDebug(boolean debug) {
        ApplicationContext.putParams("log", debug);
    }

    public ConnectReceiver getBleBroadcastReceiver() {
        return bleBroadcastReceiver;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Unchecked cast; null when no plugin of that exact class was loaded.
     */
    @SuppressWarnings("unchecked")
    public <T> T getDevice(Class<T> deviceClass) {
        return (T) deviceEntries.get(deviceClass);
    }

    public Map<Class<? extends DeviceEntry>, DeviceEntry> getDeviceEntries() {
        return deviceEntries;
    }
}
