/*
 * Describes the device's GATT layout: a single service UUID, a write characteristic and a
 * characteristic to enable (both set on PROTOCOL), and a list of characteristics to read. The
 * write-without-response characteristic is null.
 */
package com.calrovia.android.ble.device.medicalkit.protocol;

import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.util.ArrayListUtil;

import java.util.List;
import java.util.UUID;

public enum  MedicalService implements Service {

    /**
     * PROTOCOL is the only constant, so its overrides are the values MedicalDevice and
     * MedicalLayer receive.
     */
    PROTOCOL {

        @Override
        public String getWriteCharacteristic() {
            return "0000FF02-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0000FF01-0000-1000-8000-00805f9b34fb");
        }
    };

    @Override
    public UUID getUuid() {
        return UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb");
    }

    @Override
    public String getWriteCharacteristic() {
        // These enum-level nulls apply only to constants that do not override the method.
        return null;
    }

    @Override
    public String getWriteNoResponseCharacteristic() {
        return null;
    }

    @Override
    public List<String> getEnableCharacteristic() {
        return null;
    }

    @Override
    public List<String> getReadCharacteristic() {
        // Shared by all constants; each call builds a new list.
        return ArrayListUtil.newArrayList("00002a29-0000-1000-8000-00805f9b34fb", //厂商信息
                "00002a24-0000-1000-8000-00805f9b34fb", //型号
                "00002a27-0000-1000-8000-00805f9b34fb", //硬件版本号
                "00002a26-0000-1000-8000-00805f9b34fb", //固件版本号
                "00002a23-0000-1000-8000-00805f9b34fb", //系统 ID: 是一个唯一的 64 位数
                "0000fcc8-0000-1000-8000-00805f9b34fb"
        );
    }
}
