package com.calrovia.android.ble.device.fatscale;

import com.annimon.stream.Optional;
import com.google.auto.service.AutoService;
import com.calrovia.android.ble.core.aggregate.BasePeripheral;
import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.log.LogType;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.registry.PeripheralRegistry;
import com.calrovia.android.ble.core.serializer.SerializerRegistry;
import com.calrovia.android.ble.device.fatscale.internal.A6Device;
import com.calrovia.android.ble.device.fatscale.internal.FatScaleCommand;
import com.calrovia.android.ble.device.fatscale.internal.GattService;
import com.calrovia.android.ble.device.fatscale.model.WeightMeasureData;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiConnectState;
import com.calrovia.android.ble.device.fatscale.model.wifi.res.WifiInfo;

import io.reactivex.functions.Consumer;

import java.util.UUID;

import lombok.val;

/**
 * AutoService generates the ServiceLoader entry for DeviceEntry, so this class is found without
 * being referenced by name.
 */
@AutoService(DeviceEntry.class)
public class FatScale implements DeviceEntry {

    BleDeviceManager deviceManager;

    @Override
    public void init(BleDeviceManager deviceManager) {
        this.deviceManager = deviceManager;

        // Weight data frames for this command are decoded into WeightMeasureData, and the device
        // type maps to A6Device when peripherals are created.
        SerializerRegistry.getInstance().register(FatScaleCommand.DEVICE_A6_WEIGHT_DATA, WeightMeasureData.class);
        PeripheralRegistry.register(getDeviceType(), A6Device.class);
        Logger.i(LogType.NOR, "fatScale module initialized");
    }

    public void scanWifi(String mac, Consumer<WifiInfo> responseConsumer) {
        Logger.i(LogType.NOR, mac, "scan wifi");
        val devices = deviceManager.getPeripheral();
        // This check sits outside the try block, so an uninitialized manager throws to the caller
        // instead of being reported through the consumer.
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }

        // Without a consumer no request is sent at all.
        if (null == responseConsumer) {
            return;
        }

        try {
            if (!devices.containsKey(mac)) {
                // An unknown mac is reported as a null WifiInfo, so consumers must accept null.
                responseConsumer.accept(null);
                return;
            }

            BasePeripheral peripheral = (BasePeripheral) devices.get(mac);
            // A mac mapped to null, or a device other than A6Device, throws here and ends up as a
            // null result in the catch below.
            if (null == peripheral) {
                throw new IllegalStateException("设备不存在");
            }
            if (peripheral instanceof A6Device) {
                ((A6Device) peripheral).scanWifi(responseConsumer);
            } else {
                throw new IllegalStateException("当前设备不支持配置WIFI");
            }
        } catch (Exception exception) {
            Logger.e(LogType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
            try {
                responseConsumer.accept(null);
            } catch (Exception e) {
                Logger.e(LogType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    public void configWifi(String mac, String wifiName, byte[] wifiBssid, int wifiEncrypt, Consumer<WifiConnectState> responseConsumer) {
        Logger.i(LogType.NOR, mac, "config wifi, password = ***, bassid = " + wifiBssid + "status = " + wifiEncrypt);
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

            // A non-A6Device peripheral fails this cast, and a null entry fails the next call;
            // both are caught and reported as UNKNOWN.
            A6Device peripheral = (A6Device) devices.get(mac);
            peripheral.configWifi(wifiBssid, wifiName, wifiEncrypt, responseConsumer);

        } catch (Exception exception) {
            Logger.e(LogType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
            try {
                responseConsumer.accept(WifiConnectState.UNKNOWN);
            } catch (Exception e) {
                Logger.e(LogType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }
    }

    public void getWifiConnectStatus(String mac, Consumer<WifiConnectState> responseConsumer) {
        Logger.i(LogType.NOR, mac, "get wifi connect status");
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

            A6Device peripheral = (A6Device) devices.get(mac);
            peripheral.getWifiConnectStatus(responseConsumer);

        } catch (Exception exception) {
            Logger.e(LogType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
            try {
                responseConsumer.accept(WifiConnectState.UNKNOWN);
            } catch (Exception e) {
                Logger.e(LogType.NOR, mac, Optional.ofNullable(e.getMessage()).orElse("NPE"));
            }
        }

    }

    /**
     * There is no callback, so an unknown mac or a failure is only logged.
     */
    public void resetWifi(String mac) {
        Logger.i(LogType.NOR, mac, "reset wifi");
        val devices = deviceManager.getPeripheral();
        if (!deviceManager.isInitialized()) {
            throw new IllegalStateException("unInitialized");
        }

        try {
            if (!devices.containsKey(mac)) {
                return;
            }

            A6Device peripheral = (A6Device) devices.get(mac);
            peripheral.resetWifi();

        } catch (Exception exception) {
            Logger.e(LogType.NOR, mac, Optional.ofNullable(exception.getMessage()).orElse("NPE"));
        }

    }

    @Override
    public String getDeviceType() {
        // The simple class name "FatScale" is the key A6Device is registered under in init, so
        // renaming the class changes that key.
        return this.getClass().getSimpleName();
    }

    @Override
    public UUID getService() {
        return GattService.PROTOCOL.getUuid();
    }

    @Override
    public void destroy() {
        Logger.i(LogType.NOR, "fatScale module destroy");
    }
}
