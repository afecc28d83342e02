/*
 * Plugs a Wi-Fi-capable body scale into the BLE device framework and relays Wi-Fi setup requests
 * to the matching connected peripheral. `init` keeps the shared `BleDeviceManager` and registers
 * how weight frames are decoded and which peripheral class serves this device type. The Wi-Fi
 * methods look up a peripheral by MAC in the manager's map, delegate to `A6Peripheral`, and turn
 * lookup or call failures into a `null` or `UNKNOWN` result for the callback. `init` has to run
 * before any Wi-Fi method, since it is the only place `deviceManager` is set.
 */
package com.calrovia.android.ble.device.fatscale;

import com.annimon.stream.Optional;
import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.MeasureDataFactory;
import com.calrovia.android.ble.core.utils.PeripheralFactory;
import com.calrovia.android.ble.device.fatscale.a6.A6Command;
import com.calrovia.android.ble.device.fatscale.a6.A6Peripheral;
import com.calrovia.android.ble.device.fatscale.a6.A6Service;
import com.calrovia.android.ble.device.fatscale.model.WeightMeasureData;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiInfo;

import io.reactivex.functions.Consumer;

import java.util.UUID;

import lombok.val;

/**
 * `AutoService` generates the `ServiceLoader` entry for `DeviceEntry`, which is how this entry can
 * be discovered without being referenced by name.
 */
@AutoService(DeviceEntry.class)
public class FatScale implements DeviceEntry {

    /**
     * Stays `null` until `init` runs; every Wi-Fi method calls `getPeripheral()` on it first.
     */
    BleDeviceManager deviceManager;

    @Override
    public void init(BleDeviceManager deviceManager) {
        this.deviceManager = deviceManager;

        // Weight data frames for this command are decoded into WeightMeasureData, and the device
        // type maps to A6Peripheral when peripherals are created.
        MeasureDataFactory.getInstance().register(A6Command.DEVICE_A6_WEIGHT_DATA, WeightMeasureData.class);
        PeripheralFactory.register(getDeviceType(), A6Peripheral.class);
        Log.i(EventType.NOR, "fatScale module initialized");
    }

    /**
     * Checks run in a fixed order: an uninitialized manager throws, then a `null` callback returns
     * silently, then an unknown MAC yields `null` without any error logged. The result may arrive
     * later, from `A6Peripheral`, rather than within this call.
     */
    public void scanWifi(String mac, Consumer<WifiInfo> responseConsumer) {
        Log.i(EventType.NOR, mac, "scan wifi");
        val devices = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }

        if (null == responseConsumer) {
            return;
        }

        // The callback runs inside this `try`, so an exception it throws is caught too. For
        // example, if `accept(null)` at the unknown-MAC branch throws, the callback is invoked a
        // second time with `null`.
        try {
            if (!devices.containsKey(mac)) {
                responseConsumer.accept(null);
                return;
            }

            Peripheral peripheral = devices.get(mac);
            // A mac mapped to null, or a device other than A6Peripheral, throws here and ends up as a
            // null result in the catch below.
            if (null == peripheral) {
                throw new IllegalStateException("设备不存在");
            }
            if (peripheral instanceof A6Peripheral) {
                ((A6Peripheral) peripheral).scanWifi(responseConsumer);
            } else {
                throw new IllegalStateException("当前设备不支持配置WIFI");
            }
        } catch (Exception exception) {
            // A `null` exception message, as from a typical `NullPointerException`, is logged as
            // "NPE".
            Log.e(EventType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
            // The failure callback is guarded separately, so a throwing consumer is only logged
            // and never escapes to the caller.
            try {
                responseConsumer.accept(null);
            } catch (Exception e) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * Same check order and failure handling as `scanWifi`, but failures are reported as
     * `WifiConnectState.UNKNOWN` instead of `null`. The network name, BSSID and encryption value
     * go to the peripheral unchanged.
     */
    public void configWifi(String mac, String wifiName, byte[] wifiBssid, int wifiEncrypt, Consumer<WifiConnectState> responseConsumer) {
        Log.i(EventType.NOR, mac, "config wifi, password = ***, bassid = " + wifiBssid + "status = " + wifiEncrypt);
        val devices = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }

        if (null == responseConsumer) {
            return;
        }

        try {
            if (!devices.containsKey(mac)) {
                responseConsumer.accept(WifiConnectState.UNKNOWN);
                return;
            }

            // A non-A6Peripheral peripheral fails this cast, and a null entry fails the next call;
            // both are caught and reported as UNKNOWN.
            A6Peripheral peripheral = (A6Peripheral) devices.get(mac);
            // The peripheral takes the BSSID first and the name second, which is the reverse of
            // this method's parameter order.
            peripheral.configWifi(wifiBssid, wifiName, wifiEncrypt, responseConsumer);

        } catch (Exception exception) {
            Log.e(EventType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
            try {
                responseConsumer.accept(WifiConnectState.UNKNOWN);
            } catch (Exception e) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    /**
     * Asks the peripheral for its current Wi-Fi state. An unknown MAC, a non-A6 device or any
     * thrown error all end in `UNKNOWN`.
     */
    public void getWifiConnectStatus(String mac, Consumer<WifiConnectState> responseConsumer) {
        Log.i(EventType.NOR, mac, "get wifi connect status");
        val devices = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }

        if (null == responseConsumer) {
            return;
        }

        try {
            if (!devices.containsKey(mac)) {
                responseConsumer.accept(WifiConnectState.UNKNOWN);
                return;
            }

            A6Peripheral peripheral = (A6Peripheral) devices.get(mac);
            peripheral.getWifiConnectStatus(responseConsumer);

        } catch (Exception exception) {
            Log.e(EventType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
            try {
                responseConsumer.accept(WifiConnectState.UNKNOWN);
            } catch (Exception e) {
                Log.e(EventType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }

    }

    /**
     * Has no callback, so an unknown MAC returns quietly. A wrong device type or a failed reset is
     * only logged, and the caller cannot tell whether the reset was sent.
     */
    public void resetWifi(String mac) {
        Log.i(EventType.NOR, mac, "reset wifi");
        val devices = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }

        try {
            if (!devices.containsKey(mac)) {
                return;
            }

            A6Peripheral peripheral = (A6Peripheral) devices.get(mac);
            peripheral.resetWifi();

        } catch (Exception exception) {
            Log.e(EventType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
        }

    }

    @Override
    public String getDeviceType() {
        // The simple class name "FatScale" is the key A6Peripheral is registered under in init, so
        // renaming the class changes that key.
        return this.getClass().getSimpleName();
    }

    @Override
    public UUID getService() {
        // The service UUID is taken from the A6 protocol definition, the same protocol whose
        // peripheral class `init` registers.
        return A6Service.PROTOCOL.getUuid();
    }

    @Override
    public void destroy() {
        // Only logs; the factory registrations made in `init` are not undone here.
        Log.i(EventType.NOR, "fatScale module destroy");
    }
}
