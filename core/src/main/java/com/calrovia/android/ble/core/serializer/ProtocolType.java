/*
 * Lists the BLE protocol families and maps GATT service UUIDs to them. Each constant holds the
 * ServiceUuid values that identify it. Constants override getServiceUUID, getAncsServiceUUID or
 * getBleWifiServiceUUID where they have such a service; the base methods return null. Lookups turn
 * a raw UUID into a ServiceUuid with ServiceUuid.fromUuid, then scan the constants in declaration
 * order, and UNKNOWN is the result whenever nothing matches.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.application.model.enums.DeviceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public enum ProtocolType {

    /**
     * An empty list means UNKNOWN never matches a lookup and is only returned as the fallback.
     */
    UNKNOWN(Collections.emptyList()),
    A5(Arrays.asList(ServiceUuid.PEDOMETER_SERVICE_UUID_A5)) {
        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            return ServiceUuid.PEDOMETER_SERVICE_UUID_A5;
        }

        @Override
        public ServiceUuid getAncsServiceUUID(DeviceType deviceType) {
            return ServiceUuid.PEDOMETER_ANCS_SERVICE_UUID;
        }
    },
    A6(Arrays.asList(ServiceUuid.DEVICE_SERVICE_UUID_A6, ServiceUuid.DEVICE_A6_SERVICE_UUID_BP)) {

        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            // A6 picks its service by device type: FatScale and BloodPressure have their own
            // UUIDs, and every other type falls through to the base null.
            switch (deviceType) {
                case FatScale:
                    return ServiceUuid.DEVICE_SERVICE_UUID_A6;
                case BloodPressure:
                    return ServiceUuid.DEVICE_A6_SERVICE_UUID_BP;
                default:
                    return super.getServiceUUID(deviceType);
            }
        }

        @Override
        public ServiceUuid getAncsServiceUUID(DeviceType deviceType) {
            // Delegates to the base method, so A6 reports no ANCS service (null).
            return super.getAncsServiceUUID(deviceType);
        }

        @Override
        public ServiceUuid getBleWifiServiceUUID(DeviceType deviceType) {
            // Only A6 overrides this, so it returns the Wi-Fi service whatever the device type.
            return ServiceUuid.DEVICE_WIFI_SERVICE_UUID;
        }
    },
    A7(Arrays.asList(ServiceUuid.DEVICE_A7_SERVICE_UUID)) {
        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            return ServiceUuid.DEVICE_A7_SERVICE_UUID;
        }
    },
    A8(Arrays.asList(ServiceUuid.DEVICE_A8_SERVICE_UUID)) {
        @Override
        public ServiceUuid getServiceUUID(DeviceType deviceType) {
            return ServiceUuid.DEVICE_A8_SERVICE_UUID;
        }

    };


    /**
     * Arrays.asList lists are fixed-size, and Collections.emptyList is immutable, so no constant's
     * UUID list can grow.
     */
    ProtocolType(List<ServiceUuid> deviceGattServiceUUIDList) {
        this.deviceGattServiceUUIDList = deviceGattServiceUUIDList;
    }

    private List<ServiceUuid> deviceGattServiceUUIDList;

    public ServiceUuid getServiceUUID(DeviceType deviceType) {
        return null;
    }

    public ServiceUuid getAncsServiceUUID(DeviceType deviceType) {
        return null;
    }

    public ServiceUuid getBleWifiServiceUUID(DeviceType deviceType) {
        return null;
    }


    /**
     * The first UUID, in list order, that maps to a known protocol wins and null entries are
     * skipped; for example, an unrelated UUID followed by the A7 service gives A7.
     */
    public static ProtocolType getProtocolTypeByServices(List<UUID> services) {
        if (services == null || services.size() == 0) {
            return UNKNOWN;
        }
        for (UUID uuid : services) {
            if (uuid == null) {
                continue;
            }
            ProtocolType protocolType = getProtocolByService(uuid);
            if(protocolType != UNKNOWN){
                return protocolType;
            }
        }
        return UNKNOWN;
    }

    public static ProtocolType getProtocolByService(UUID serviceId) {
        if (serviceId == null) {
            return UNKNOWN;
        }
        ServiceUuid serviceUuid = ServiceUuid.fromUuid(serviceId);
        // UUIDs that ServiceUuid does not know return UNKNOWN without scanning the constants.
        if (serviceUuid == null) {
            return UNKNOWN;
        }
        // Scans in declaration order, so a ServiceUuid listed by two constants would resolve to
        // the earlier one.
        for (ProtocolType protocolType : values()) {
            List<ServiceUuid> serviceUUIDList = protocolType.deviceGattServiceUUIDList;
            if (serviceUUIDList.contains(serviceUuid)) {
                return protocolType;
            }
        }
        return UNKNOWN;
    }

}
