/*
 * Runs Bluetooth LE scans on the default adapter as a single shared instance and delivers the
 * results as RxJava streams of DeviceConnection. Both search methods pass the subscriber's emitter
 * to one shared ScanCallback, start an unfiltered low-latency scan, and call stopSearch when the
 * stream is disposed. The scanning flag and scanStartTime are shared, so starting either search
 * first stops any scan still running. DeviceInfoCache.scanDelay gates every start: the timed
 * search postpones its scan by that delay, while the id search skips scanning. The id search first
 * emits matching devices the system already reports as GATT-connected.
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

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.application.model.enums.DeviceType;
import com.calrovia.android.ble.core.scan.ScanCallback;
import com.calrovia.android.ble.core.util.DeviceFactory;
import com.calrovia.android.ble.core.util.DeviceInfoCache;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.ProtocolType;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BleScanner {

    /**
     * Created on the first getClient call and reused afterwards.
     */
    private static BleScanner instance;
    /**
     * Null when the device has no Bluetooth adapter; isBluetoothEnabled checks this before any
     * scan is started.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only after startScanInternal runs with Bluetooth on, and cleared in stopSearch, so a new
     * search can stop the previous one and stopSearch does nothing when no scan is running.
     */
    private boolean scanning;
    /**
     * One callback serves every search; each subscription hands it its own emitter before the scan
     * starts.
     */
    private ScanCallback scanCallback = new ScanCallback(null);
    /**
     * Read only for the elapsed-time log in stopSearch.
     */
    private long scanStartTime;
    /**
     * Pending delayed start from search(int); it is disposed on timeout or dispose so a postponed
     * scan cannot begin after the search has ended.
     */
    private Disposable delayDisposable;

    /**
     * When an adapter exists, enable() asks for Bluetooth to be switched on as soon as the
     * instance is built.
     */
    private BleScanner() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) {
                bluetoothAdapter.enable();
            }
        }
    }

    public static BleScanner getClient() {
        if (instance == null) {
            instance = new BleScanner();
        }
        return instance;
    }

    /**
     * 搜索设备
     **/
    public Observable<DeviceConnection> search(int timeout) {
        // This timer starts when search is called, not when the result is subscribed. After
        // timeout ms it cancels any pending delayed start and stops the scan, but it never calls
        // onComplete, so subscribers stay subscribed with no further items.
        Disposable disposable = Observable.timer(timeout, TimeUnit.MILLISECONDS).
                subscribeOn(Schedulers.io())
                .subscribe(aLong -> {
                    Logger.i("search device timeout");
                    if (delayDisposable != null && !delayDisposable.isDisposed()) {
                        delayDisposable.dispose();
                    }
                    stopSearch();
                });

        return Observable.<DeviceConnection>create(e -> {
            if (scanning) {
                Logger.i("正在搜索中， 先停止搜索");
                stopSearch();
            }
            //检测频繁扫描
            long scanDelay = DeviceInfoCache.scanDelay();
            // A delay of zero or less starts the scan at once. For example, a delay of 1500
            // schedules the same start 1500 ms later on a timer.
            if (scanDelay <= 0)  {
                scanCallback.setEmitter(e);
                Logger.i("正在搜索中");
                scanStartTime = System.currentTimeMillis();
                if (isBluetoothEnabled()) {
                    // If Bluetooth is off, no scan starts and scanning stays false, so the stream
                    // stays open without emitting.
                    startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    scanning = true;
                }
            } else {
                Logger.w("频繁扫描检测， 延迟" + scanDelay + "ms, 扫描");
                // The start time is recorded when the scan is scheduled, so the scan time logged
                // later includes the delay.
                scanStartTime = System.currentTimeMillis();
                delayDisposable = Observable.timer(scanDelay, TimeUnit.MILLISECONDS).subscribe(aLong -> {
                    scanCallback.setEmitter(e);
                    Logger.i("正在搜索中");
                    if (isBluetoothEnabled()) {
                        startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                        scanning = true;
                    }
                });
            }
        }).distinct()
                .filter(deviceConnection -> deviceConnection.getDeviceInfo().getDeviceName() != null)
                .filter(deviceConnection -> deviceConnection.getDeviceInfo().getProtocolType() != ProtocolType.UNKNOWN)
                .doOnDispose(() -> {
                    // Disposing cancels both the timeout timer and any postponed start before
                    // stopping the scan.
                    if (disposable != null && !disposable.isDisposed()) {
                        disposable.dispose();
                    }
                    if (delayDisposable != null && !delayDisposable.isDisposed()) {
                        delayDisposable.dispose();
                    }
                    stopSearch();
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.computation());
    }


    /**
     * The ids are MAC addresses, passed to getRemoteDevice. A null or empty list returns an empty
     * stream that completes at once, and no scan is started.
     */
    public Observable<DeviceConnection> search(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Observable.empty();
        }
        return Observable.create((ObservableOnSubscribe<DeviceConnection>) e -> {
            if (scanning) {
                stopSearch();
            }
            scanCallback.setEmitter(e);
            BluetoothManager manager = (BluetoothManager) ApplicationContext.context.getSystemService(Context.BLUETOOTH_SERVICE);
            Logger.i("正在搜索中");

            // The list is copied so entries can be removed as they are found, while the caller's
            // ids are still used by the final filter.
            List<String> unconnectedDeviceList = new ArrayList<>(ids);

            for (Iterator<String> it = unconnectedDeviceList.iterator(); it.hasNext(); ) {
                String mac = it.next();
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
                if (manager != null) {
                    // Asks the system for the device's current GATT state without scanning.
                    int state = manager.getConnectionState(device, BluetoothProfile.GATT);
                    if (BluetoothProfile.STATE_CONNECTED == state) {
                        Logger.i("system connection state mac : " + mac + " state: " + state);
                        Logger.i("find system connected device mac : " + mac);


                        DeviceConnection connection = DeviceFactory.create(mac);
                        Logger.i("已经有扫描缓存创建直连" + device.getAddress());
                        if (connection != null) {
                            // Only devices with a known type are emitted directly; the rest stay
                            // in the list and leave a scan needed.
                            if (connection.getDeviceInfo().getDeviceType() != null
                                    && connection.getDeviceInfo().getDeviceType() != DeviceType.UNKNOWN) {

                                connection.setBluetoothDevice(device);
                                connection.setDeviceSource(DeviceSource.SYSTEM_CONNECTED_DEVICE);

                                // Removing found entries lets the code skip the scan when every
                                // requested device is already connected.
                                it.remove();
                                e.onNext(connection);
                            }
                        }

                    }
                }
            }


            // Returns without onComplete, so the stream stays open with only the devices already
            // emitted.
            if (unconnectedDeviceList.size() == 0) {
                return;
            }
            //检测频繁扫描
            long scanDelay = DeviceInfoCache.scanDelay();
            // Unlike search(int), a positive delay here means no scan at all for this
            // subscription.
            if (scanDelay <= 0)  {

                if (isBluetoothEnabled()) {
                    scanStartTime = System.currentTimeMillis();
                    startScanInternal(new ArrayList<>(), new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
                    scanning = true;
                }
            } else {
                Logger.w("频繁扫描检测， 延迟" + scanDelay + "ms, 不扫描");
            }
        }).observeOn(Schedulers.io())
                .subscribeOn(Schedulers.computation())
                .distinct()
                .filter(deviceConnection -> ids.contains(deviceConnection.getId()))
                .doOnDispose(() -> stopSearch());
    }


    /**
     * 停止搜索
     */
    public void stopSearch() {
        Logger.i("停止搜索");
        // The scan is stopped, and the flag cleared, only while Bluetooth reports on.
        if (scanning) {
            if (isBluetoothEnabled()) {
                Logger.i("scan time:" + (System.currentTimeMillis() - scanStartTime));
                scanning = false;
                stopScanInternal(scanCallback);
            }
        }
    }

    /**
     * Reports enabled only when isEnabled() and STATE_ON agree; any exception is logged and
     * counted as disabled.
     */
    public boolean isBluetoothEnabled() {
        try {
            if (bluetoothAdapter == null) {
                Logger.e("bluetooth is unavailable,no context.");
                return false;
            }
            int state = bluetoothAdapter.getState();
            if (bluetoothAdapter.isEnabled() && state == BluetoothAdapter.STATE_ON) {
                return true;
            }
            Logger.e("bluetooth is unavailable,state=:" + state + "; isEnable="
                    + bluetoothAdapter.isEnabled());
            return false;
        } catch (Exception e) {
            // Uses the text "NPE" when the exception has no message.
            Logger.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            return false;
        }
    }

    /**
     * From API 21 the LE scanner applies the filters and settings. Older versions call
     * startLeScan, which ignores both, so the ScanCallback must work as either callback type.
     */
    private void startScanInternal(List<ScanFilter> scanFilters, ScanSettings settings, ScanCallback scanner) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, settings, scanner);
        } else {
            bluetoothAdapter.startLeScan(scanner);
        }
    }

    /**
     * Stops the scan through the same API path that startScanInternal used, with the same callback
     * object.
     */
    private void stopScanInternal(ScanCallback scanner) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanner);
        } else {
            bluetoothAdapter.stopLeScan(scanner);
        }
    }
}
