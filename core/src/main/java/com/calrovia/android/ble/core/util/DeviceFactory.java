/*
 * Builds BleDevice instances by reflection from a static registry of device-type strings to
 * classes. register must be called before any create overload can succeed. Scan-based creation
 * matches advertised service UUIDs against the device manager's entries to find a type. MAC-based
 * creation asks ScanConfig for the type. Every create returns null when no registered class
 * matches or when construction fails.
 */
package com.calrovia.android.ble.core.util;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.log.Logger;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * the factory class for generate the instance of device
 */
public class DeviceFactory {
    /**
     * A concurrent map lets registration and lookup run on different threads. Registering the same
     * type again replaces the earlier class, and ConcurrentHashMap rejects null keys or values.
     */
    private static Map<String, Class<? extends BleDevice>> registry = new ConcurrentHashMap<>();


    /**
     * The class is unchecked. It must extend BleDevice and declare the constructor that the
     * matching create overload looks up, or that create logs an error and returns null.
     */
    public static void register(String deviceType, Class clazz) {
        registry.put(deviceType, clazz);
    }

    public static BleDevice create(ScanResult result) {
        // requireNonNull throws when the scan result has no scan record, before any lookup
        // happens.
        Class<? extends BleDevice> clazz = findClassByServices(DeviceInfo.parseGattServicesUuid(Objects.requireNonNull(result.getScanRecord()).getBytes()));
        if (clazz == null) {
            return null;
        }
        BleDevice device = null;
        try {
            // This path needs a public (ScanResult) constructor. Any reflection or constructor
            // failure is caught, so the method returns null instead of throwing.
            device = clazz.getConstructor(ScanResult.class).newInstance(result);
            device.setDeviceSource(DeviceSource.SEARCH);
        } catch (Exception e) {
            Logger.e(LogCategory.NOR, "getConstructor[ScanResult] OR create Instance ERROR");
        }
        return device;
    }

    public static BleDevice create(String mac) {
        // The type comes from ScanConfig for this MAC, not from services. The device source is
        // INITIALIZED rather than SEARCH.
        Class<? extends BleDevice> clazz = findClassByType(ScanConfig.getDeviceType(mac));
        if (clazz == null) {
            return null;
        }
        BleDevice device = null;
        try {
            device = clazz.getConstructor(String.class).newInstance(mac);
            device.setDeviceSource(DeviceSource.INITIALIZED);
        } catch (Exception e) {
            Logger.e(LogCategory.NOR, mac,"getConstructor[Mac] OR create Instance ERROR");
        }
        return device;
    }

    public static BleDevice create(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        Class<? extends BleDevice> clazz = DeviceFactory.findClassByServices(DeviceInfo.parseGattServicesUuid(scanRecord));
        if(clazz == null) {
            return null;
        }
        BleDevice device = null;
        try {
            // This path needs a public (BluetoothDevice, int, byte[]) constructor. The raw scan
            // record is passed through unchanged.
            device = clazz.getConstructor(BluetoothDevice.class, int.class, byte[].class).newInstance(bluetoothDevice, rssi, scanRecord);
            device.setDeviceSource(DeviceSource.SEARCH);
        } catch (Exception e) {
            Logger.e(LogCategory.NOR, bluetoothDevice.getAddress(), "getConstructor[Mac] OR create Instance ERROR");
        }

        return device;
    }


    /**
     * A null list becomes empty, and null UUIDs are dropped. The first service, in advertised
     * order, that resolves to a registered class decides the result.
     */
    private static Class<? extends BleDevice> findClassByServices(List<UUID> services) {
        return Stream.of(Optional.ofNullable(services).orElse(Collections.emptyList()))
                .filter(Objects::nonNull)
                .map(DeviceFactory::findClassByService)
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private static Class<? extends BleDevice> findClassByService(UUID service) {
        if (service == null) {
            return null;
        }
        // Every manager entry whose service equals the UUID is mapped to its device type's
        // registered class. Entries whose type was never registered are skipped. When several
        // entries share a service, iteration order of the entry set picks the winner.
        return Stream.of(BleDeviceManager.getDefaultManager().getDeviceEntries().entrySet())
                .filter(stringDeviceEntryEntry -> stringDeviceEntryEntry.getValue().getService().equals(service))
                .map(stringDeviceEntryEntry -> registry.get(stringDeviceEntryEntry.getValue().getDeviceType()))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private static Class<? extends BleDevice> findClassByType(String type) {
        if (type == null) {
            return null;
        }
        return registry.get(type);
    }

    /**
     * The reverse lookup compares classes by identity. It returns null for an unregistered class.
     * If one class is registered under several types, map iteration order decides which key comes
     * back.
     */
    public static String getDeviceType(Class<? extends BleDevice> clzz) {
        return Stream.of(registry.entrySet())
                .filter(stringClassEntry -> stringClassEntry.getValue() == clzz)
                .map(Map.Entry::getKey)
                .findFirst()
                .orElse(null);
    }
}
