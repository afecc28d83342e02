/*
 * Builds the serializer for a GATT service by looking up its ServiceUuid in a fixed map of
 * serializer classes. It then calls that class's BleDevice constructor through reflection. One
 * lazily created instance holds the map, and both A6 service keys share A6Serializer. An unmapped
 * service, or any failure while constructing, gives null rather than an exception.
 */
package com.calrovia.android.ble.core.serializer;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.utils.Log;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class SerializerFactory {

    /**
     * An anonymous HashMap subclass filled in its initializer block, with six keys. Any other
     * ServiceUuid, or null, finds no class.
     */
    private Map<ServiceUuid, Class> map = new HashMap<ServiceUuid, Class>() {
        {
            put(ServiceUuid.PEDOMETER_SERVICE_UUID_A5, A5Serializer.class);
            put(ServiceUuid.DEVICE_SERVICE_UUID_A6, A6Serializer.class);
            put(ServiceUuid.DEVICE_A6_SERVICE_UUID_BP, A6Serializer.class);
            put(ServiceUuid.PEDOMETER_ANCS_SERVICE_UUID, AncsSerializer.class);
            put(ServiceUuid.DEVICE_WIFI_SERVICE_UUID, BleConfigWifiSerializer.class);
            put(ServiceUuid.PEDOMETER_REALTIME_HR,RealTimeHrSerializer.class);
        }
    };

    private static SerializerFactory serializerFactory;

    private SerializerFactory() {
    }

    public static SerializerFactory getInstance() {
        if (serializerFactory == null) {
            serializerFactory = new SerializerFactory();
        }
        return serializerFactory;
    }

    public ISerializer create(BleDevice bleDevice, ServiceUuid protocolType) {
        Class aClass = map.get(protocolType);
        if (aClass == null) {
            return null;
        }
        try {
            // getConstructor finds only public constructors, so each mapped class needs a public
            // one taking exactly a BleDevice.
            Constructor constructor = aClass.getConstructor(BleDevice.class);
            ISerializer serializer = (ISerializer) constructor.newInstance(bleDevice);
            return serializer;
        } catch (Exception e) {
            // Catches reflection failures, including an exception thrown by the constructor
            // itself. A null message is logged as the fallback text.
            Log.e(e, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return null;
    }
}
