/*
 * Describes the A6 scale's two GATT profiles for the core BLE layer. PROTOCOL supplies write,
 * write-without-response and notification characteristics, while WIFI supplies only a write
 * characteristic. The UUIDs are 16-bit values expanded on the Bluetooth base UUID. Because getUuid
 * and getReadCharacteristic are not overridden, both constants report the same service UUID and
 * the same read list.
 */
package com.calrovia.android.ble.device.fatscale.internal;

import com.calrovia.android.ble.core.serializer.ServiceProfile;
import com.calrovia.android.ble.core.util.ListHelper;

import java.util.List;
import java.util.UUID;

public enum GattService implements ServiceProfile {


    PROTOCOL {
        @Override
        public String getWriteCharacteristic() {
            return "0000A624-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public String getWriteNoResponseCharacteristic() {
            return "0000A622-0000-1000-8000-00805f9b34fb";
        }

        // Characteristics listed for enabling under PROTOCOL. WIFI gets null from the default.
        @Override
        public List<String> getEnableCharacteristic() {
            return ListHelper.newArrayList(
                    "0000BBB1-0000-1000-8000-00805F9B34FB",
                    "0000A625-0000-1000-8000-00805f9b34fb",
                    "0000a620-0000-1000-8000-00805f9b34fb",
                    "0000a621-0000-1000-8000-00805f9b34fb",
                    "0000A701-0000-1000-8000-00805f9b34fb");
        }
    },

    WIFI {
        @Override
        public String getWriteCharacteristic() {
            return "0000BBB0-0000-1000-8000-00805F9B34FB";
        }

    };




    public UUID getUuid() {
        return UUID.fromString("0000A602-0000-1000-8000-00805f9b34fb");
    }


    /**
     * These defaults return null, and each constant overrides only what it uses. For example,
     * WIFI's write-without-response characteristic is null.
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
     * The same list is returned for every constant.
     */
    public List<String> getReadCharacteristic() {
        return ListHelper.newArrayList(
                "00002a29-0000-1000-8000-00805f9b34fb",
                "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb",
                "0000fcc8-0000-1000-8000-00805f9b34fb"
        );
    }


}
