/*
 * Provides a single shared entry point for BLE scanning on the default adapter and exposes scan
 * results as RxJava observables of Peripheral. Both search methods stop a running scan and hand
 * the subscriber's emitter to one shared BleScanCallback. They start a low-latency scan only while
 * the adapter is fully on, and the scanDelay preference can postpone or skip that start. The
 * timeout variant drops peripherals without a name or protocol type and stops on a timer. The
 * MAC-list variant first emits listed devices the system already holds a GATT connection to.
 * Disposing either observable stops the scan.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.listener.BleScanCallback;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.core.utils.PreferenceUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.calrovia.android.ble.core.log.EventType.NOR;

public class BluetoothClient {


    /**
     * One callback instance serves every search. Each new subscription replaces its emitter, so
     * results from the platform go to the most recent subscriber.
     */
    private BleScanCallback scanCallback = new BleScanCallback(null);
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set after a scan is started and cleared by stopSearch. It decides whether a new search must
     * stop the current scan first.
     */
    private volatile boolean isScanning;
    private Disposable delayTimeDisposable;

    private static BluetoothClient bluetoothClient;

    /**
     * Start time of the current scan, used only to log how long it ran when stopSearch runs.
     */
    private long scanTime;


    private BluetoothClient() {
        // The adapter is enabled as soon as the singleton is built, if the device has one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * Created lazily on first call and reused afterwards, so the adapter, callback and scan flag
     * are shared by all callers.
     */
    public static BluetoothClient getClient() {
        if (bluetoothClient == null) {
            bluetoothClient = new BluetoothClient();
        }
        return bluetoothClient;
    }


    /**
     * 搜索
     *
     * @param timeout 扫描超时时间
     * @return Observable<Peripheral>
     */
    public Observable<Peripheral> search(int timeout) {

        // This timer starts when search is called, not when the result is subscribed. The timeout
        // runs from that moment and stops whatever scan is active when it fires.
        Disposable scanTimeoutDisposable = Observable.timer(timeout, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(aLong -> {
                    Log.i(NOR, "search device timeout");
                    // A delayed start that has not fired yet is cancelled, so the scan cannot
                    // begin after the timeout.
                    if (delayTimeDisposable != null && !delayTimeDisposable.isDisposed()) {
                        delayTimeDisposable.dispose();
                    }
                    stopSearch();
                });
        return Observable.create((ObservableEmitter<Peripheral> emitter) -> {

            if (isScanning) {
                Log.i(NOR, "正在搜索中， 先停止搜索");
                stopSearch();
            }

            // A value above zero postpones the scan by that many milliseconds. Zero or less scans
            // at once.
            long millis = PreferenceUtils.scanDelay();
            // 频繁扫描检测
            if (millis <= 0) {
                // 直接扫描
                scanCallback.setEmitter(emitter);

                Log.i(NOR, "正在搜索中");

                scanTime = System.currentTimeMillis();
                // With the adapter off, no scan starts and the observable emits nothing and does
                // not complete. Only the timeout or a dispose ends it.
                if (isBluetoothEnabled()) {
                    startScanInternal(new ArrayList<>(), new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    isScanning = true;
                }
            } else {
                Log.w(NOR, "频繁扫描检测， 延迟" + millis + "ms, 扫描");

                // 延迟millis后启动扫描
                scanTime = System.currentTimeMillis();
                // The emitter is handed to the callback only when the delay ends, so the earlier
                // subscriber keeps receiving results until then.
                delayTimeDisposable = Observable.timer(millis, TimeUnit.MILLISECONDS)
                        .subscribe(aLong -> {
                            scanCallback.setEmitter(emitter);
                            Log.i(NOR, "正在搜索中");
                            if (isBluetoothEnabled()) {
                                startScanInternal(new ArrayList<>(), new ScanSettings.Builder()
                                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                                isScanning = true;
                            }
                        });
            }


        })
                .distinct()
                .filter(device -> device.getDeviceInfo().getDeviceName() != null)
                .filter(device -> device.getDeviceInfo().getProtocolType()!= null)
                .doOnDispose(() -> {
                    // Disposing cancels both timers and stops the scan, so neither a pending start
                    // nor a later timeout acts on a finished search.
                    if (scanTimeoutDisposable != null && !scanTimeoutDisposable.isDisposed()) {
                        scanTimeoutDisposable.dispose();
                    }
                    if (delayTimeDisposable != null && !delayTimeDisposable.isDisposed()) {
                        delayTimeDisposable.dispose();
                    }

                    stopSearch();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation());
    }

    /**
     * 搜索
     *
     * @param macs peripherals' id list 搜索指定id列表
     * @return Observable<Peripheral>
     */
    public Observable<Peripheral> search(List<String> macs) {
        // A null or empty list completes at once without touching the adapter.
        if (macs == null || macs.isEmpty()) {
            return Observable.empty();
        }
        return Observable.create((ObservableEmitter<Peripheral> emitter) -> {

            if (isScanning) {
                stopSearch();
            }
            scanCallback.setEmitter(emitter);
            BluetoothManager mBluetoothManager = (BluetoothManager) ApplicationContext.context.getSystemService(Context.BLUETOOTH_SERVICE);
            Log.i(NOR, "正在搜索中");
            List<String> tempList = new ArrayList<>(macs);
            // 如果输入mac已经被系统连接，直接创建Peripheral回调，否则再搜索
            for (Iterator<String> it = tempList.iterator(); it.hasNext(); ) {
                String mac = it.next();
                // getRemoteDevice throws for a malformed MAC, and because this runs inside create,
                // that reaches the subscriber as an error.
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
                if (mBluetoothManager != null) {
                    int state = mBluetoothManager.getConnectionState(bluetoothDevice, BluetoothProfile.GATT);
                    // A device already connected over GATT is emitted straight away, but only if
                    // PeripheralFactory gives it a device type, name and protocol type. It is then
                    // removed from the working copy so the scan does not wait for it. For macs [A,
                    // B] with only A connected, A is emitted and the scan runs for B.
                    if (BluetoothProfile.STATE_CONNECTED == state) {
                        Log.i(NOR, mac, "system connection state mac : " + mac + " state: " + state);
                        // 系统已连接
                        Log.i(NOR, mac, "find system connected device mac : " + mac);
                        Peripheral peripheral = PeripheralFactory.create(mac);
                        Log.i(NOR, mac, "已经有扫描缓存创建直连" + bluetoothDevice.getAddress());
                        if (peripheral != null) {
                            if (peripheral.getDeviceInfo().getDeviceType() != null && peripheral.getDeviceInfo().getDeviceName() != null
                                    && peripheral.getDeviceInfo().getProtocolType() != null) {
                                peripheral.setBluetoothDevice(bluetoothDevice);
                                peripheral.setDeviceSource(DeviceSource.SYSTEM_CONNECTED_DEVICE);
                                it.remove();
                                emitter.onNext(peripheral);
                            }
                        }
                    }
                }

            }

            // If every MAC was already connected, the method returns without scanning. The stream
            // stays open until it is disposed.
            if (tempList.size() == 0) {
                return;
            }

            long millis = PreferenceUtils.scanDelay();

            // 频繁扫描检测
            if (millis <= 0) {
                // 直接扫描
                if (isBluetoothEnabled()) {
                    scanTime = System.currentTimeMillis();
                    startScanInternal(new ArrayList<>(), new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    isScanning = true;
                }
            } else {
                // Unlike the timeout variant, a positive delay here skips the scan entirely
                // instead of postponing it.
                Log.w(NOR, "频繁扫描检测， 延迟" + millis + "ms, 不扫描");
            }
        }).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .distinct()
                .filter(peripheral -> macs.contains(peripheral.getId()))
                .doOnDispose(this::stopSearch);
    }

    public void stopSearch() {
        Log.i(NOR, "停止搜索");
        // If the adapter is no longer on, the flag stays set and the platform stop call is
        // skipped.
        if (isScanning && isBluetoothEnabled()) {
            Log.i(NOR, "scan time:" + (System.currentTimeMillis() - scanTime));
            isScanning = false;
            stopScanInternal(scanCallback);
        }
    }

    public boolean isBluetoothEnabled() {
        try {
            if (bluetoothAdapter == null) {
                Log.e(NOR, "bluetooth is unavailable,no context.");
                return false;
            }
            int bleState = bluetoothAdapter.getState();
            // Both isEnabled and a state of STATE_ON are required, so the turning on and turning
            // off phases count as unavailable. Any exception also yields false.
            if (!bluetoothAdapter.isEnabled() || bleState != BluetoothAdapter.STATE_ON) {
                Log.e(NOR, "bluetooth is unavailable,state=:" + bleState + "; isEnable="
                        + bluetoothAdapter.isEnabled());
                return false;
            }
        } catch (Exception e) {
            Log.e(NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return false;
        }
        return true;
    }

    /**
     * 开始扫描
     */
    private void startScanInternal(List<ScanFilter> scanFilters, ScanSettings scanSettings, BleScanCallback
            scanCallback) {
        // From Lollipop the LE scanner is used with the given filters and settings. Older releases
        // use startLeScan, which takes neither, so the callback must serve both platform callback
        // types.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        } else {
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * 停止扫描
     */
    private void stopScanInternal(BleScanCallback scanCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    /**
     * Calls the device's non-public isConnected method by reflection. Any failure, including the
     * method being absent, is logged and treated as not connected.
     */
    private boolean isConnected(BluetoothDevice device) {
        try {
            Method isConnectedMethod = device.getClass().getDeclaredMethod("isConnected");
            isConnectedMethod.setAccessible(true);
            return (Boolean) isConnectedMethod.invoke(device);
        } catch (Exception e) {
            Log.e(NOR, device.getAddress(), Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return false;
    }

    /**
     * 是否存在系统扫描缓存
     *
     * @param device 设备
     * @return true false
     */
    private boolean haveScanCache(BluetoothDevice device) {
        // True only for a device that is not connected, has a stored name in preferences, and
        // whose type is not DEVICE_TYPE_UNKNOWN.
        return !isConnected(device) && !TextUtils.isEmpty(PreferenceUtils.getDeviceName(device.getAddress()))
                && device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN;
    }
}
