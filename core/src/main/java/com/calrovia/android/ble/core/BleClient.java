/*
 * Wraps the default Bluetooth adapter in a single shared client that runs LE scans and exposes the
 * results as RxJava Observables of BleDevice. search(int) scans for every nearby device until a
 * timer stops it. search(List) first emits requested devices the system already reports as
 * GATT-connected, then scans for the rest and keeps only the requested MACs. Both searches share
 * one ScanResultCallback, whose emitter is re-pointed at each new subscriber, and one scanning
 * flag, so starting a search first stops any scan already running. startScanInternal and
 * stopScanInternal choose the scanner API by SDK level.
 */
package com.calrovia.android.ble.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.callback.ScanResultCallback;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.util.DeviceFactory;
import com.calrovia.android.ble.core.util.ScanConfig;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BleClient {

    /**
     * Created lazily on the first getClient call and reused afterwards.
     */
    private static BleClient instance;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only once a scan has actually been started, and cleared by stopSearch; it guards both
     * the restart in each search and the stop call.
     */
    private boolean scanning;

    /**
     * Keeps the pending timer of a delayed scan so that disposing the search Observable can cancel
     * it before it fires.
     */
    private Disposable delayTimeDisposable;
    /**
     * The same callback instance must be passed to start and stop, so one is kept for the client's
     * lifetime. It begins with no emitter, so results arriving before setEmitter are dropped.
     */
    private ScanResultCallback scanCallback = new ScanResultCallback(null);
    /**
     * Used only to log how long a scan ran when stopSearch is called.
     */
    private long scanStartTime;

    /**
     * On hardware without Bluetooth the adapter stays null, and isBluetoothEnabled then reports
     * false, so no scan is started.
     */
    private BleClient() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (this.bluetoothAdapter != null) {
                this.bluetoothAdapter.enable();
            }
        }
    }

    public static BleClient getClient() {
        if (instance == null) {
            instance = new BleClient();
        }
        return instance;
    }

    /**
     * The timeout timer starts as soon as this method is called, not when the Observable is
     * subscribed. When it fires it only stops the scan and does not complete the stream.
     */
    public Observable<BleDevice> search(int searchDuration) {

        Disposable scanTimeoutDisposable = Observable.timer(searchDuration, TimeUnit.MILLISECONDS)
            .subscribeOn(Schedulers.io())
            .subscribe(aLong -> {
                Logger.i(LogCategory.NOR, "search device timeout");
                stopSearch();
            });


        // Results pass through distinct, so a device equal to one already emitted is dropped, and
        // devices lacking a name or a protocol type are filtered out.
        return Observable.create((ObservableEmitter<BleDevice> emitter) -> {
            // Stopped first because the shared callback is about to be re-pointed at this emitter,
            // and the earlier scan registration would otherwise keep running.
            if (scanning) {
                Logger.i(LogCategory.NOR, "正在搜索中， 先停止搜索");
                this.stopSearch();
            }
            long scanDelay = ScanConfig.scanDelay();

            // A positive delay defers the scan: with a delay of 300, a timer waits 300 ms and then
            // sets the emitter and starts the scan; with 0 or less the scan starts at once.
            if (scanDelay <= 0) {
                scanCallback.setEmitter(emitter);
                Logger.i(LogCategory.NOR, "正在搜索中");

                scanStartTime = System.currentTimeMillis();
                // If Bluetooth is off no scan starts and scanning stays false, so the stream emits
                // nothing and the timeout's stopSearch has nothing to stop.
                if (isBluetoothEnabled()) {
                    startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    scanning = true;
                }
            } else {
                Logger.w(LogCategory.NOR, "频繁扫描检测， 延迟" + scanDelay + "ms, 扫描");
                scanStartTime = System.currentTimeMillis();

                delayTimeDisposable = Observable.timer(scanDelay, TimeUnit.MILLISECONDS)
                    .subscribe(aLong -> {
                        scanCallback.setEmitter(emitter);
                        Logger.i(LogCategory.NOR, "正在搜索中");

                        if (isBluetoothEnabled()) {
                            startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                            scanning = true;
                        }
                    });
            }

        })
            .distinct()
            .filter(device -> device.getDeviceInfo().getDeviceName() != null)
            .filter(device -> device.getDeviceInfo().getProtocolType() != null)

            .doOnDispose(() -> {
                // Both timers are cancelled before the scan is stopped, so neither can start a new
                // scan or call stopSearch again after the subscriber has gone.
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
     * A null or empty list returns an Observable that completes immediately without touching the
     * adapter.
     */
    public Observable<BleDevice> search(List<String> macList) {
        if ((macList == null) || macList.isEmpty()) {
            return Observable.empty();
        }
        return Observable.create((ObservableEmitter<BleDevice> emitter) -> {
            if (scanning) {
                this.stopSearch();
            }
            scanCallback.setEmitter(emitter);
            // If the service is unavailable, no device is treated as system-connected and every
            // MAC is left for the scan.
            BluetoothManager systemService = (BluetoothManager) ApplicationContext.context.getSystemService(Context.BLUETOOTH_SERVICE);
            Logger.i(LogCategory.NOR, "正在搜索中");
            // Devices already connected at system level are emitted directly instead of being scanned for
            List<String> macs = new ArrayList<>(macList);
            // An explicit iterator is used so that devices emitted directly can be removed from
            // the copy while it is being walked.
            Iterator<String> iterator = macs.iterator();
            while (iterator.hasNext()) {
                String mac = iterator.next();
                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(mac);
                if (systemService != null) {
                    int systemDeviceState = systemService.getConnectionState(bluetoothDevice, BluetoothGatt.GATT);
                    if (BluetoothProfile.STATE_CONNECTED == systemDeviceState) {
                        Logger.i(LogCategory.NOR, mac, "system connection state mac : " + mac + " state: " + systemDeviceState);
                        Logger.i(LogCategory.NOR, mac, "find system connected device mac : " + mac);
                        BleDevice device = DeviceFactory.create(mac);
                        Logger.i(LogCategory.NOR, mac, "已经有扫描缓存创建直连" + bluetoothDevice.getAddress());
                        if (device != null) {
                            // A connected device is emitted directly only if its type, name and
                            // protocol type are all known. Otherwise it stays in macs and is
                            // looked for by the scan.
                            if ((device.getDeviceInfo().getDeviceType() != null) && (device.getDeviceInfo().getDeviceName() != null)
                                    && (device.getDeviceInfo().getProtocolType() != null)) {
                                device.setBluetoothDevice(bluetoothDevice);
                                device.setDeviceSource(DeviceSource.SYSTEM_CONNECTED_DEVICE);
                                iterator.remove();
                                emitter.onNext(device);
                            }
                        }
                    }
                }
            }
            // If every requested MAC was already connected, for example two MACs that are both
            // connected, two devices are emitted and no scan is started; the stream stays open.
            if (macs.size() == 0) {
                return;
            }
            long scanDelay = ScanConfig.scanDelay();
            // The scan itself is unfiltered. Unlike search(int), a positive delay here skips
            // scanning altogether rather than postponing it.
            if (scanDelay <= 0) {
                if (isBluetoothEnabled()) {
                    scanStartTime = System.currentTimeMillis();
                    startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    scanning = true;
                }
            } else {
                Logger.w(LogCategory.NOR, "频繁扫描检测， 延迟" + scanDelay + "ms, 不扫描");
            }
        }).doOnDispose(this::stopSearch)
            .observeOn(Schedulers.io())
            .subscribeOn(Schedulers.computation())
            .distinct()
            .filter(device -> {
                // Keeps only devices whose getId() is in the caller's original list. List.contains
                // compares strings exactly, including letter case.
                return macList.contains(device.getId());
            });
    }

    /**
     * This is a no-op unless a scan is running and Bluetooth is on; with Bluetooth off, the
     * scanning flag stays set.
     */
    public void stopSearch() {
        Logger.i(LogCategory.NOR, "停止搜索");
        if (scanning && this.isBluetoothEnabled()) {
            long scanTime = (System.currentTimeMillis() - scanStartTime);
            Logger.i(LogCategory.NOR, "scan time:" + scanTime);
            scanning = false;
            stopScanInternal(scanCallback);
        }
    }


    /**
     * Requires both isEnabled and STATE_ON, so an adapter that is still turning on or off counts
     * as unavailable. Any exception is logged and yields false.
     */
    public boolean isBluetoothEnabled() {
        try {
            if (bluetoothAdapter == null) {
                Logger.e(LogCategory.NOR, "bluetooth is unavailable,no context.");
                return false;
            }
            int bluetoothState = bluetoothAdapter.getState();

            if (bluetoothAdapter.isEnabled() && (bluetoothState == BluetoothAdapter.STATE_ON)) {
                return true;
            }
            Logger.e(LogCategory.NOR, "bluetooth is unavailable,state=:" + bluetoothState + "; isEnable=" + bluetoothAdapter.isEnabled());
            return false;
        } catch (Exception e) {
            Logger.e(LogCategory.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return false;
    }


    /**
     * An empty filter list means no filtering. Below Lollipop, the legacy startLeScan ignores both
     * the filters and the settings; the callback implements both listener types for this reason.
     */
    private void startScanInternal(List<ScanFilter> filters, ScanSettings settings, ScanResultCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, callback);
        } else {
            bluetoothAdapter.startLeScan(callback);
        }
    }

    /**
     * The callback must be the same instance passed to startScanInternal, or the platform cannot
     * match and stop the scan.
     */
    private void stopScanInternal(ScanResultCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(callback);
        } else {
            bluetoothAdapter.stopLeScan(callback);
        }
    }

}
