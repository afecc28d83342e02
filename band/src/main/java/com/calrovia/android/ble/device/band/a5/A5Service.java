/*
 * Lists the GATT services and characteristic UUID strings of the A5 band, one constant per
 * service, each overriding only the lookups it uses. The enum-level defaults return null for the
 * service UUID, write, write-without-response and enable lookups, so a constant such as
 * REALTIME_HR answers only getUuid. getReadCharacteristic instead defaults to a shared list, which
 * ANCS narrows to its single battery characteristic.
 */
package com.calrovia.android.ble.device.band.a5;

import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.utils.Lists;
import com.calrovia.android.ble.device.band.enums.CharacteristicUuid;

import java.util.List;
import java.util.UUID;

public enum A5Service implements Service {
    PROTOCOL {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000A502-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            // The last entry is the same string DFU lists as its only enable characteristic, so
            // both services name it.
            return Lists.newArrayList(
                    "0000fcc7-0000-1000-8000-00805f9b34fb",
                    "0000A503-0000-1000-8000-00805f9b34fb",
                    "0000A501-0000-1000-8000-00805f9b34fb",
                    "0000A701-0000-1000-8000-00805f9b34fb"
            );
        }
    },
    DFU {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000A700-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000A702-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public String getWriteNoResponseCharacteristic() {
            return "0000A703-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return Lists.newArrayList(
                    "0000A701-0000-1000-8000-00805f9b34fb"
            );
        }
    },
    ANCS {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000fcc0-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000fcc6-0000-1000-8000-00805f9b34fb";
        }

        // A5Peripheral.readBatteryInfo reads element 0 of this list, and afterCharacteristicRead
        // decodes the battery from the same UUID.
        @Override
        public List<String> getReadCharacteristic() {
            return Lists.newArrayList(
                    "0000fcc8-0000-1000-8000-00805f9b34fb"
            );
        }
    },
    REALTIME_HR {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");
        }
    },

    ALICE {
        @Override
        public UUID getUuid() {
            return UUID.fromString("0000AC00-0000-1000-8000-00805F9B34FB");
        }

        @Override
        public String getWriteCharacteristic() {
            // Taken from CharacteristicUuid rather than written as a literal, so it follows that
            // enum's value.
            return CharacteristicUuid.DEVICE_ALICE_WRITE_DATA_UUID.getUuid().toString();
        }
    };

    public UUID getUuid(){
        return null;
    }

    public String getWriteCharacteristic(){
        return null;
    }

    public String getWriteNoResponseCharacteristic(){
        return null;
    }

    public List<String> getEnableCharacteristic(){
        return null;
    }

    /**
     * Used by every constant except ANCS; its last entry repeats ANCS's read characteristic.
     */
    public List<String> getReadCharacteristic() {
        return Lists.newArrayList(
                "00002a29-0000-1000-8000-00805f9b34fb",
                "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb",
                "0000fcc8-0000-1000-8000-00805f9b34fb");
    }
}
