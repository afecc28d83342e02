/*
 * Wraps the default Bluetooth adapter as a lazily created singleton for BLE scanning exposed as
 * RxJava streams. Both search methods share one scan callback and the isScanning flag: each new
 * subscription stops any running scan, points the callback at its own emitter, then starts a scan
 * unless PreferenceUtils reports a throttle delay. Disposing a search stream stops the scan
 * through stopSearch. The MAC-based search can also emit devices immediately from stored name data
 * before scanning, deciding this through haveScanCache and a reflective connection check.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.text.TextUtils;

import com.annimon.stream.Collectors;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.listener.BleScanCallback;
import com.calrovia.android.ble.core.serializer.ProtocolType;
import com.calrovia.android.ble.core.utils.Log;
import com.calrovia.android.ble.core.utils.PreferenceUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BluetoothClient {

    /**
     * Lazily created in getClient without locking, so concurrent first calls could each build an
     * instance.
     */
    private static BluetoothClient bluetoothClient;
    /**
     * A single callback is reused by every search; setEmitter redirects its results to the most
     * recent subscriber's emitter.
     */
    private BleScanCallback scanCallback = new BleScanCallback(null);
    private BluetoothAdapter bluetoothAdapter;

    private volatile boolean isScanning;
    /**
     * Holds the pending delayed start from the timed search so its timeout can cancel it.
     */
    private Disposable delayDisposable;

    private BluetoothClient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                //非正常情况下，可能蓝牙没有打开， 这时候需要打开一下
                bluetoothAdapter.enable();
            }
        }
    }

    public static BluetoothClient getClient() {
        if (bluetoothClient == null) {
            bluetoothClient = new BluetoothClient();
        }
        return bluetoothClient;
    }


    /**
     * 搜索附近的设备， 超时后停止搜索
     *
     * @param timeout 超时时间(ms)
     * @return
     */
    public Observable<BleDevice> search(int timeout) {
        // The timeout starts when search is called, not on subscription. It cancels a delayed
        // start and stops any active scan, including one started later by another search.
        Observable.timer(timeout, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io())
                .subscribe(aLong -> {
                    // The timeout reads the field at fire time, so it may cancel a delay set by a
                    // later search rather than its own.
                    if (delayDisposable != null) delayDisposable.dispose();
                    stopSearch();
                });
        Observable<BleDevice> scanObserver = Observable.<BleDevice>create(emitter -> {
            // Stopping first avoids registering the same callback with the scanner twice.
            if (this.isScanning) {
                Log.i("正在搜索中， 先停止搜索");
                stopSearch();
            }
            long delay = PreferenceUtils.scanDelay();
            // A positive delay from PreferenceUtils means scanning is throttled; the scan is then
            // deferred rather than skipped.
            if (delay <= 0) {
                scanCallback.setEmitter(emitter);
                Log.i("正在搜索中");
                // With Bluetooth off no scan starts and isScanning stays false, so nothing is
                // emitted.
                if (isBluetoothEnabled()) {

                    startScanInternal(new ArrayList<>(),
                            new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);

                    isScanning = true;
                }
            } else {
                Log.w("频繁扫描检测， 延迟" + delay + "ms, 扫描");
                // The timer is both stored in the field and set on the emitter, so either the
                // timeout or disposing the stream cancels the deferred start.
                emitter.setDisposable(delayDisposable = Observable.timer(delay, TimeUnit.MILLISECONDS).subscribe(
                        aLong -> {
                            scanCallback.setEmitter(emitter);
                            Log.i("正在搜索中");
                            if (isBluetoothEnabled()) {
                                startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                                isScanning = true;
                            }
                        }
                ));
            }
        });
        // Results are de-duplicated, and devices without a name or with an UNKNOWN protocol are
        // dropped before reaching the main thread.
        return scanObserver.distinct()
                .filter(device -> device.getDeviceInfo().getDeviceName() != null)
                .filter(device -> device.getDeviceInfo().getProtocolType() != ProtocolType.UNKNOWN)
                .doOnDispose(() -> {
                    stopSearch();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io());
    }


    /**
     * 根据mac地址， 查找可连接的设备
     *
     * @param macs
     * @param scanTimes
     * @return
     */
    public Observable<BleDevice> search(List<String> macs, int scanTimes) {
        // No addresses means no scan at all; the stream completes immediately.
        if (macs == null || macs.isEmpty()) {
            return Observable.empty();
        }
        return Observable.<BleDevice>create(emitter -> {
            if (this.isScanning) {
                stopSearch();
            }
            scanCallback.setEmitter(emitter);
            Log.i("正在搜索中");
            for (String macAddress : macs) {
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(macAddress);
                // Devices that pass haveScanCache are emitted at once as CONNECT_STRAIGHT without
                // waiting for the scanner.
                if (haveScanCache(bluetoothDevice, scanTimes)) {
                    BleDevice bleDevice = new BleDevice(bluetoothDevice.getAddress());
                    bleDevice.setBluetoothDevice(bluetoothDevice);
                    bleDevice.setSource(DeviceSource.CONNECT_STRAIGHT);
                    Log.i("已经有扫描缓存创建直连" + bluetoothDevice.getAddress());
                    emitter.onNext(bleDevice);
                }
            }

            // One address filter per MAC, so on Lollipop and later the scanner reports only those
            // devices.
            List<ScanFilter> filters = Stream.of(macs).map(
                    mac -> new ScanFilter.Builder().setDeviceAddress(mac).build()
            ).collect(Collectors.toList());
            long delay = PreferenceUtils.scanDelay();
            if (delay <= 0) {
                if (isBluetoothEnabled()) {
                    startScanInternal(filters, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    isScanning = true;
                }
            } else {
                // Unlike the timed search, a throttled call here never scans later; only cache
                // hits are emitted.
                Log.w("频繁扫描检测， 延迟" + delay + "ms, 不扫描");
            }
        }).observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribeOn(Schedulers.io())
                .distinct()
                .filter(device -> macs.contains(device.getId()))
                .doOnDispose(this::stopSearch);
    }


    /**
     * The scanner is stopped only while the flag is set and Bluetooth is on; if the adapter is
     * off, isScanning is left unchanged.
     */
    public synchronized void stopSearch() {
        Log.i("停止搜索");
        if (this.isScanning && isBluetoothEnabled()) {
            this.isScanning = false;
            stopScanInternal(scanCallback);
        }
    }

    /**
     * Requires both isEnabled and a STATE_ON state; a missing adapter or any exception yields
     * false.
     */
    public boolean isBluetoothEnabled() {
        try {
            if (bluetoothAdapter == null) {
                Log.e("bluetooth is unavailable,no context.");
                return false;
            }
            int state = bluetoothAdapter.getState();
            boolean isEnable = bluetoothAdapter.isEnabled();
            if (isEnable && state == BluetoothAdapter.STATE_ON) {
                return true;
            } else {
                Log.e("bluetooth is unavailable,state=:" + state + "; isEnable=" + bluetoothAdapter.isEnabled());
                return false;
            }
        } catch (Exception e) {
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return false;
    }

    private void startScanInternal(List<ScanFilter> scanFilters, ScanSettings scanSettings, BleScanCallback scanCallback) {
        // Below Lollipop the filters and settings are ignored and startLeScan reports every
        // device, leaving filtering to the stream operators.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
        } else {
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    private void stopScanInternal(BleScanCallback scanCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
    }


    // 通过反射调用隐藏的 BluetoothDevice.isConnected()
    private boolean isConnected(BluetoothDevice device) {
        try {
            Method isConnectedMethod = device.getClass().getDeclaredMethod("isConnected");
            isConnectedMethod.setAccessible(true);
            return (boolean) isConnectedMethod.invoke(device);
        } catch (Exception e) {
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return false;
    }


    private boolean haveScanCache(BluetoothDevice device, int scanTimes) {
        // True only for a device that is not connected and has a stored name; an unknown device
        // type is accepted only when scanTimes is a multiple of 3, for example 0, 3 or 6 pass
        // while 1 or 2 fail.
        return !isConnected(device)
                && !TextUtils.isEmpty(PreferenceUtils.getDeviceName(device.getAddress())) && (device.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN || scanTimes % 3 == 0);
    }

}
