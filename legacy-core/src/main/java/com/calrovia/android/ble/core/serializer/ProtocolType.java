/*
 * Classifies a device into a protocol family from the service UUIDs it exposes, and tells callers
 * which BleUuid to use for the main, ANCS and Wi-Fi services of that family. Each constant keeps
 * the list of BleUuid values that identify it. A lookup goes from a raw UUID to a BleUuid through
 * BleUuid.fromUuid, then to the first constant whose list holds it. Getters a constant does not
 * override return null.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.application.model.enums.DeviceType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 *
 *  ProtocolType 		协议类型，由设备广播的服务 UUID 确定
 *
 */
public enum ProtocolType {

    /**
     * Its list is empty, so the membership search in getProtocolByService never selects it; it is
     * only returned as the fallback.
     */
    UNKNOWN(Collections.emptyList()),

    A5(Arrays.asList(BleUuid.PEDOMETER_SERVICE_UUID_A5)) {

        @Override
        public BleUuid getServiceUUID(DeviceType deviceType) {
            return BleUuid.PEDOMETER_SERVICE_UUID_A5;
        }

        @Override
        public BleUuid getAncsServiceUUID(DeviceType deviceType) {
            return BleUuid.PEDOMETER_ANCS_SERVICE_UUID;
        }
    },
    A6(Arrays.asList(BleUuid.DEVICE_SERVICE_UUID_A6, BleUuid.DEVICE_A6_SERVICE_UUID_BP)) {

        @Override
        public BleUuid getServiceUUID(DeviceType deviceType) {
            BleUuid bleUuid = null;
            // Switching on a null deviceType throws NullPointerException. Device types other than
            // FatScale and BloodPressure fall through to the base method and get null.
            switch (deviceType) {
                case FatScale:
                    bleUuid = BleUuid.DEVICE_SERVICE_UUID_A6;
                    break;
                case BloodPressure:
                    bleUuid = BleUuid.DEVICE_A6_SERVICE_UUID_BP;
                    break;
                default:
                    bleUuid = super.getServiceUUID(deviceType);
                    break;
            }
            return bleUuid;
        }

        // Lacks @Override but still overrides; it defers to the base, so A6 has no ANCS service
        // and returns null.
        public BleUuid getAncsServiceUUID(DeviceType deviceType) {
            return super.getAncsServiceUUID(deviceType);
        }

        @Override
        public BleUuid getBleWifiServiceUUID(DeviceType deviceType) {
            return BleUuid.DEVICE_WIFI_SERVICE_UUID;
        }
    },
    A7(Arrays.asList(BleUuid.DEVICE_A7_SERVICE_UUID)) {

        @Override
        public BleUuid getServiceUUID(DeviceType deviceType) {
            return BleUuid.DEVICE_A7_SERVICE_UUID;
        }
    },
    A8(Arrays.asList(BleUuid.DEVICE_A8_SERVICE_UUID)) {

        @Override
        public BleUuid getServiceUUID(DeviceType deviceType) {
            return BleUuid.DEVICE_A8_SERVICE_UUID;
        }
    };

    public BleUuid getServiceUUID(DeviceType deviceType) {
        return null;
    }

    public BleUuid getAncsServiceUUID(DeviceType deviceType) {
        return null;
    }

    public BleUuid getBleWifiServiceUUID(DeviceType deviceType) {
        return null;
    }

    /**
     * BleUuid constants absent from every list, such as PEDOMETER_SERVICE_UUID_A5_DFU or
     * PEDOMETER_REALTIME_HR, classify as UNKNOWN.
     */
    private List<BleUuid> serviceUuids;

    ProtocolType(List<BleUuid> serviceUuids) {
        this.serviceUuids = serviceUuids;
    }

    /**
     * 通过服务uuid 集合 获取 协议类型
     *
     * @param serviceUuids UUID 集合
     * @return 协议类型
     */
    public static ProtocolType getProtocolTypeByServices(List<UUID> serviceUuids) {
        if (serviceUuids == null || serviceUuids.size() == 0) return ProtocolType.UNKNOWN;
        // The first UUID that maps to a known family wins; null or unrecognised entries are
        // skipped. Example: a list holding PEDOMETER_REALTIME_HR's UUID and then
        // DEVICE_A6_SERVICE_UUID_BP's UUID skips the first and returns A6.
        for (UUID uuid : serviceUuids) {
            if (uuid == null) continue;
            ProtocolType protocolType = ProtocolType.getProtocolByService(uuid);
            if (protocolType != ProtocolType.UNKNOWN) {
                return protocolType;
            }
        }
        return ProtocolType.UNKNOWN;
    }

    /**
     * 通过 服务uuid 获取 协议类型
     *
     * @param uuid 主服务UUID
     * @return 协议类型
     */
    public static ProtocolType getProtocolByService(UUID uuid) {
        if (uuid == null) {
            return UNKNOWN;
        }
        BleUuid bleUuid = BleUuid.fromUuid(uuid);
        if (bleUuid == null) {
            return UNKNOWN;
        }
        ProtocolType[] values = values();
        // Scans in declaration order, so a BleUuid listed under two constants would resolve to the
        // earlier one; at present no BleUuid appears in more than one list.
        for (ProtocolType type : values) {
            if (type.serviceUuids.contains(bleUuid))
                return type;
        }
        return UNKNOWN;
    }
}
