/*
 * Pairs a device's GATT service description with a protocol-type string.
 */
package com.calrovia.android.ble.core.serializer;

public interface DeviceProtocol {
    GattService getService();

    String getProtocolType();
}
