/*
 * Describes a GATT service: its UUID and the characteristic strings used to write, to enable and
 * to read.
 */
package com.calrovia.android.ble.core.serializer;

import java.util.List;
import java.util.UUID;

/**
 * GATT服务，返回各发送通道的特征值
 */
public interface GattService {
    UUID getUuid();

    /**
     * 带response通道
     */
    String getWriteCharacteristic();

    /**
     * 无response通道
     */
    String getWriteNoResponseCharacteristic();

    List<String> getEnableCharacteristic();

    List<String> getReadCharacteristic();
}
