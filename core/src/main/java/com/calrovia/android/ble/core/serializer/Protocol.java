/*
 * Gives a protocol's GATT Service description and its type name.
 */
package com.calrovia.android.ble.core.serializer;

public interface Protocol {

    Service getService();

    String getProtocolType();
}
