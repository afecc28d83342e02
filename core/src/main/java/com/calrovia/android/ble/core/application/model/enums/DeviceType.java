/*
 * Enumerates the supported device kinds, each with a two-character id and the GATT service that
 * identifies it. Static lookups turn an id or a list of advertised service UUIDs into a constant.
 * The instance methods then use that constant's ServiceUuid to pick the write, ack, enable and
 * read characteristics from a Peripheral's GATT attributes.
 */
package com.calrovia.android.ble.core.application.model.enums;

import android.bluetooth.BluetoothGattCharacteristic;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.serializer.ServiceUuid;

import java.util.List;
import java.util.UUID;

/**
 * The type of the device, it defines this saas support which type of device.
 */
public enum DeviceType {
    Bracelet("04", ServiceUuid.PEDOMETER_SERVICE_UUID_A5),
    FatScale("02", ServiceUuid.DEVICE_SERVICE_UUID_A6),
    BloodPressure("08", ServiceUuid.DEVICE_A6_SERVICE_UUID_BP),
    SKIP_ROPE("16", ServiceUuid.DEVICE_A7_SERVICE_UUID),
    MEDICINE_BOX("32", ServiceUuid.DEVICE_A8_SERVICE_UUID),
    /**
     * UNKNOWN has no service, and the instance accessors below dereference serviceUuid, so they
     * need a constant other than UNKNOWN.
     */
    UNKNOWN("00", null);
    private String id;

    private ServiceUuid serviceUuid;

    DeviceType(String id, ServiceUuid serviceUUID) {
        this.id = id;
        this.serviceUuid = serviceUUID;
    }

    public String getId() {
        return this.id;
    }

    /**
     * No match, including a null id, gives null, not UNKNOWN. Only "00" maps to UNKNOWN.
     */
    public static DeviceType fromId(String id) {
        return Stream.of(DeviceType.values())
                .filter(deviceType -> deviceType.id.equals(id))
                .findFirst()
                .orElse(null);
    }

    /**
     * Services are checked in list order and null entries are skipped. The first one that maps to
     * a known type wins. For example, [unrelated service, A6 device service] gives FatScale. A
     * null list, an empty list or a list with no match gives UNKNOWN.
     */
    public static DeviceType fromServices(List<UUID> services) {
        if (services == null || services.size() == 0) {
            return UNKNOWN;
        }
        for (UUID service : services) {
            if (service == null) {
                continue;
            }
            DeviceType deviceType = fromService(service);
            if (deviceType != UNKNOWN) {
                return deviceType;
            }
        }
        return UNKNOWN;
    }

    public static DeviceType fromService(UUID service) {
        if (service == null) {
            return UNKNOWN;
        }
        // A UUID that ServiceUuid does not recognise yields null here, and the method reports it
        // as UNKNOWN.
        ServiceUuid serviceUuid = ServiceUuid.fromUuid(service);
        if (serviceUuid == null) {
            return UNKNOWN;
        }
        for (DeviceType type : values()) {
            // UNKNOWN's null service never equals a non-null serviceUuid, so the loop can return
            // UNKNOWN only by falling through.
            if (serviceUuid.equals(type.serviceUuid)) {
                return type;
            }
        }
        return UNKNOWN;
    }


    public BluetoothGattCharacteristic getWriteCharacteristicUuid(Peripheral device) {
        // The characteristic is looked up on the peripheral's cached GATT attributes by this
        // type's write characteristic UUID.
        return device.getBluetoothGattAttributes().getWriteCharacteristicByUUid(serviceUuid.getWriteCharacteristic());
    }


    public BluetoothGattCharacteristic getAckUuid(Peripheral device) {
        return device.getBluetoothGattAttributes().getWriteCharacteristicByUUid(serviceUuid.getWriteNoResponseCharacteristic());
    }


    public List<String> getEnableUUids() {
        return serviceUuid.getEnableCharacteristic();
    }


    public List<String> getReadUuids() {
        return serviceUuid.getReadCharacteristic();
    }


    public BluetoothGattCharacteristic getOtherWriteCharacteristic(Peripheral device) {
        return device.getBluetoothGattAttributes().getWriteCharacteristicByUUid(serviceUuid.getOtherWriteCharacteristic());
    }


    /**
     * This method and the two file-transport methods below ignore this constant's service and read
     * fixed pedometer services, so they return the same characteristic for every constant.
     */
    public BluetoothGattCharacteristic getANCSWriteCharacteristic(Peripheral device) {
        return device.getBluetoothGattAttributes().
                getWriteCharacteristicByUUid(ServiceUuid.PEDOMETER_ANCS_SERVICE_UUID.getWriteCharacteristic());
    }


    public BluetoothGattCharacteristic getFileTransportCharacteristic(Peripheral device) {
        return device.getBluetoothGattAttributes().
                getWriteCharacteristicByUUid(ServiceUuid.PEDOMETER_SERVICE_UUID_A5_DFU.getWriteCharacteristic());
    }


    public BluetoothGattCharacteristic getFileTransportNoResCharacteristic(Peripheral device) {
        return device.getBluetoothGattAttributes().
                getWriteCharacteristicByUUid(ServiceUuid.PEDOMETER_SERVICE_UUID_A5_DFU.getWriteNoResponseCharacteristic());
    }


}
