/*
 * Describes the meter's GATT services as Service constants. PROTOCOL and DATA differ only in the
 * service UUID. Both name the same write and notify characteristics and share the base methods for
 * the rest.
 */
package com.calrovia.android.ble.device.bloodsugar.protocol;

import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.util.ArrayListUtil;

import java.util.List;
import java.util.UUID;

public enum GattService implements Service {

    /**
     * BloodSugar.getService and BloodSugarDevice.getService return this constant, while
     * PacketWriter takes its write characteristic from DATA.
     */
    PROTOCOL {
        @Override
        public UUID getUuid() {
            return UUID.fromString("00006958-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0003CDD2-0000-1000-8000-00805F9B0131";
        }
        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0003CDD1-0000-1000-8000-00805F9B0131");
        }
    }, DATA {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0003CDD0-0000-1000-8000-00805F9B0131");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0003CDD2-0000-1000-8000-00805F9B0131";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0003CDD1-0000-1000-8000-00805F9B0131");
        }
    };

    /**
     * Base defaults return null for anything a constant does not override, so
     * getWriteNoResponseCharacteristic is null for both constants.
     */
    public UUID getUuid() {
        return null;
    }

    public String getWriteCharacteristic() {
        return null;
    }

    public String getWriteNoResponseCharacteristic() {
        return null;
    }

    public List<String> getEnableCharacteristic() {
        return null;
    }

    /**
     * Neither constant overrides this, so both return the same six read characteristics.
     */
    public List<String> getReadCharacteristic() {
        return ArrayListUtil.newArrayList("00002a29-0000-1000-8000-00805f9b34fb",
                "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb",
                "0000fcc8-0000-1000-8000-00805f9b34fb");
    }
}
