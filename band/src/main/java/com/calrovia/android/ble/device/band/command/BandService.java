/*
 * Enumerates the band's GATT services and the characteristic UUID strings used to write, enable
 * and read on each. BandSerializer sends protocol commands to PROTOCOL, ANCS messages to ANCS, and
 * file transfers to DFU; BandDevice reads the battery through the ANCS read list. Each constant
 * overrides only the lookups it supports and inherits the defaults for the rest.
 */
package com.calrovia.android.ble.device.band.command;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.device.band.uuid.BandUuid;

import java.util.List;
import java.util.UUID;

public enum BandService implements Service {

    PROTOCOL {
        @Override
        public UUID getUuid(){
            return UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000A502-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            // The enable list for PROTOCOL also includes A701, the characteristic DFU enables.
            String[] uuids = new String[] {
                    "0000fcc7-0000-1000-8000-00805f9b34fb",
                    "0000A503-0000-1000-8000-00805f9b34fb",
                    "0000A501-0000-1000-8000-00805f9b34fb",
                    "0000A701-0000-1000-8000-00805f9b34fb"
            };
            return ArrayListUtil.newArrayList(uuids);
        }
    },

    DFU {
        @Override
        public UUID getUuid(){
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
            String[] uuids = new String[] {
                    "0000A701-0000-1000-8000-00805f9b34fb",
            };
            return ArrayListUtil.newArrayList(uuids);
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

        @Override
        public List<String> getReadCharacteristic() {
            String[] uuids = new String[] {
                    // battery
                    "0000fcc8-0000-1000-8000-00805f9b34fb"
            };
            return ArrayListUtil.newArrayList(uuids);
        }
    },

    //实时心率
    REALTIME_HR {
        // The standard Bluetooth Heart Rate service; only its UUID is defined here.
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
            return BandUuid.DEVICE_ALICE_WRITE_DATA_UUID.getUuid()
                                                        .toString();
        }
    };

    /**
     * The defaults return null, so callers that ask a service without an override, such as
     * REALTIME_HR, for write or enable characteristics must handle null.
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
     * The default read list used by every constant except ANCS: standard 16-bit Bluetooth base
     * UUIDs followed by the battery characteristic.
     */
    public List<String> getReadCharacteristic() {
        String[] uuids = { "00002a29-0000-1000-8000-00805f9b34fb",
                "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb",
                // battery
                "0000fcc8-0000-1000-8000-00805f9b34fb"
        };
        return ArrayListUtil.newArrayList(uuids);

    }

}
