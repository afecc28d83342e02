/*
 * Describes a GATT service: its UUID plus the string identifiers of the characteristics used for
 * writes, writes without response, enabling, and reads.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.List;
import java.util.UUID;

public interface Service {

    UUID getUuid();

    String getWriteCharacteristic();

    String getWriteNoResponseCharacteristic();

    List<String> getEnableCharacteristic();

    List<String> getReadCharacteristic();

}
