/*
 * Describes the two GATT services the A6 scale uses, as characteristic UUID strings. PROTOCOL
 * supplies write, write-without-response and enable characteristics, while WIFI supplies only a
 * write characteristic.
 */
package com.calrovia.android.ble.device.fatscale.a6;

import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.util.ArrayListUtil;

import java.util.List;
import java.util.UUID;

public enum A6Service implements Service {
    PROTOCOL {
        @Override
        public String getWriteCharacteristic() {
            return "0000A624-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public String getWriteNoResponseCharacteristic() {
            return "0000A622-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0000BBB1-0000-1000-8000-00805F9B34FB", "0000A625-0000-1000-8000-00805f9b34fb",
                            "0000a620-0000-1000-8000-00805f9b34fb", "0000a621-0000-1000-8000-00805f9b34fb",
                            "0000A701-0000-1000-8000-00805f9b34fb");
        }
    },
    WIFI {
        @Override
        public String getWriteCharacteristic() {
            return "0000BBB0-0000-1000-8000-00805F9B34FB";
        }
    };

    /**
     * Neither constant overrides this, so PROTOCOL and WIFI report the same service UUID.
     */
    public UUID getUuid() {
        return UUID.fromString("0000A602-0000-1000-8000-00805f9b34fb");
    }

    /**
     * These null defaults apply wherever a constant does not override, so WIFI has no
     * write-without-response characteristic or enable list.
     */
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
     * Both constants share this read list.
     */
    public List<String> getReadCharacteristic() {
        return ArrayListUtil.newArrayList("00002a29-0000-1000-8000-00805f9b34fb", "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb", "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb", "0000fcc8-0000-1000-8000-00805f9b34fb");
    }
}
