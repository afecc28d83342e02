/*
 * Registry and reflective factory for Peripheral subclasses. Classes are registered per
 * device-type string in one shared concurrent map. A scanned device is matched by walking the GATT
 * service UUIDs parsed from its advertisement, finding a BleDeviceManager DeviceEntry whose
 * service equals one of them, and looking up that entry's device type. A known MAC is matched
 * instead through the device type cached by PreferenceUtils. A type must be registered before
 * create can build it, otherwise create returns null.
 */
package com.calrovia.android.ble.core.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.DeviceEntry;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.BleDeviceManager;
import com.calrovia.android.ble.core.application.model.enums.DeviceSource;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PeripheralFactory {

    /**
     * ConcurrentHashMap rejects null keys and values, so register with a null type or class throws
     * NullPointerException.
     */
    public static Map<String, Class<? extends Peripheral>> peripheralTypes = new ConcurrentHashMap<>();

    /**
     * The raw Class parameter gets no compile-time check that it extends Peripheral. Registering
     * the same type again replaces the earlier class.
     */
    public static void register(String deviceType, Class clazz) {
        peripheralTypes.put(deviceType, clazz);
    }

    /**
     * Each create overload needs the matched class to declare a public constructor with its exact
     * signature, since getConstructor finds only public ones. A reflection failure is logged and
     * returns null, as an unmatched device does. Devices built from scans are marked SEARCH.
     */
    public static Peripheral create(ScanResult scanResult) {
        List<UUID> uuids = DeviceInfo.parseGattServicesUuid(scanResult.getScanRecord().getBytes());
        Class<? extends Peripheral> aClass = getPeripheral(uuids);
        if (aClass == null) {
            return null;
        }

        Peripheral instance = null;
        try {
            Constructor<? extends Peripheral> constructor = aClass.getConstructor(ScanResult.class);
            instance = constructor.newInstance(scanResult);
            instance.setDeviceSource(DeviceSource.SEARCH);
        } catch (Exception e) {
            Log.e(EventType.NOR, "getConstructor[ScanResult] OR create Instance ERROR");
        }

        return instance;
    }

    /**
     * Relies on the type saved by PreferenceUtils.cacheDeviceInfo. A MAC never cached gives a null
     * type and so null; a match is built through a public String constructor and marked
     * INITIALIZED.
     */
    public static Peripheral create(String mac) {
        String deviceType = PreferenceUtils.getDeviceType(mac);
        Class<? extends Peripheral> aClass = getPeripheral(deviceType);
        if (aClass == null) {
            return null;
        }

        Peripheral instance = null;
        try {
            Constructor<? extends Peripheral> constructor = aClass.getConstructor(String.class);
            instance = constructor.newInstance(mac);
            instance.setDeviceSource(DeviceSource.INITIALIZED);
        } catch (Exception e) {
            Log.e(EventType.NOR, mac, "getConstructor[Mac] OR create Instance ERROR");
        }

        return instance;
    }

    /**
     * Same path as the ScanResult overload but from raw advertisement bytes; it needs a public
     * (BluetoothDevice, int, byte[]) constructor.
     */
    public static Peripheral create(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        List<UUID> uuids = DeviceInfo.parseGattServicesUuid(scanRecord);
        Class<? extends Peripheral> aClass = getPeripheral(uuids);
        if (aClass == null) {
            return null;
        }

        Peripheral result = null;
        try {
            Constructor<? extends Peripheral> constructor = aClass.getConstructor(BluetoothDevice.class, int.class, byte[].class);
            result = constructor.newInstance(bluetoothDevice, rssi, scanRecord);
            result.setDeviceSource(DeviceSource.SEARCH);
        } catch (Exception e) {
            Log.e(EventType.NOR, bluetoothDevice.getAddress(), "getConstructor[Mac] OR create Instance ERROR");
        }

        return result;
    }

    /**
     * Returns the first UUID in list order that leads to a registered class. Null entries are
     * skipped, and a UUID whose entry type is unregistered does not stop the search.
     */
    public static Class<? extends Peripheral> getPeripheral(List<UUID> services) {
        if (services == null || services.size() == 0) {
            return null;
        }

        for (UUID uuid : services) {
            if (uuid == null) {
                continue;
            }

            Class peripheralClass = getPeripheral(uuid);
            if (peripheralClass != null) {
                return peripheralClass;
            }
        }

        return null;
    }

    public static Class<? extends Peripheral> getPeripheral(UUID service) {
        if (service == null) {
            return null;
        }

        // If two entries share a service, the map's iteration order decides which one's type is
        // used.
        Map<Class<? extends DeviceEntry>, DeviceEntry> deviceEntries = BleDeviceManager.getDefaultManager().getDeviceEntries();
        for (Map.Entry<Class<? extends DeviceEntry>, DeviceEntry> e : deviceEntries.entrySet()) {
            if (e.getValue().getService().equals(service)) {
                return peripheralTypes.get(e.getValue().getDeviceType());
            }
        }

        return null;
    }

    public static Class<? extends Peripheral> getPeripheral(String deviceType) {
        if (deviceType == null) {
            return null;
        }

        return peripheralTypes.get(deviceType);
    }

    /**
     * Reverse lookup by reference equality. If one class is registered under several types, the
     * key returned depends on map iteration order.
     */
    public static String getDeviceType(Class<? extends Peripheral> peripheralClass) {
        for (Map.Entry<String, Class<? extends Peripheral>> e : peripheralTypes.entrySet()) {
            if (e.getValue() == peripheralClass) {
                return e.getKey();
            }
        }

        return null;
    }

}
