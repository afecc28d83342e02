/*
 * Maps each known GATT service UUID to the characteristic UUID strings a connection uses on that
 * service: a write characteristic, optionally a write-without-response characteristic and an extra
 * write target, the characteristics to enable, and the characteristics to read. Constants override
 * only the getters that apply to them. The others fall back to the base methods, which return null
 * for writes, an empty list for enable and a shared six-entry list for read. fromUuid turns a
 * discovered service UUID back into its constant, and ProtocolType groups these constants into
 * protocol families.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.util.ListUtils;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * All BleUuid need enable callback characteristic uuid list you should add it in the subclass
 */
public enum BleUuid {

    /**
     * Only this constant overrides getOtherWriteCharacteristic, and the value it returns is the
     * same string DEVICE_WIFI_SERVICE_UUID uses as its write characteristic.
     */
    DEVICE_SERVICE_UUID_A6(UUID.fromString("0000A602-0000-1000-8000-00805f9b34fb")) {
        @Override
        public String getWriteCharacteristic() {
            return "0000A624-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public String getWriteNoResponseCharacteristic() {
            return "0000A622-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public String getOtherWriteCharacteristic() {
            return "0000BBB0-0000-1000-8000-00805F9B34FB";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ListUtils.newArrayList("0000BBB1-0000-1000-8000-00805F9B34FB",
                    "0000A625-0000-1000-8000-00805f9b34fb",
                    "0000a620-0000-1000-8000-00805f9b34fb",
                    "0000a621-0000-1000-8000-00805f9b34fb");
        }
    },

    /**
     * Shares both write characteristics and three enable characteristics with
     * DEVICE_SERVICE_UUID_A6 but sits on a different service UUID; ProtocolType.A6 chooses between
     * the two by device type.
     */
    DEVICE_A6_SERVICE_UUID_BP(UUID.fromString("0000A610-0000-1000-8000-00805f9b34fb")) {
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
            return ListUtils.newArrayList("0000A625-0000-1000-8000-00805f9b34fb",
                    "0000a620-0000-1000-8000-00805f9b34fb",
                    "0000a621-0000-1000-8000-00805f9b34fb");
        }
    },

    DEVICE_A7_SERVICE_UUID(UUID.fromString("0000FFD0-0000-1000-8000-00805f9b34fb")) {
        @Override
        public String getWriteCharacteristic() {
            return "0000FFD1-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ListUtils.newArrayList("0000FFD2-0000-1000-8000-00805f9b34fb");
        }
    },

    DEVICE_A8_SERVICE_UUID(UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb")) {
        @Override
        public String getWriteCharacteristic() {
            return "0000FF02-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ListUtils.newArrayList("0000FF01-0000-1000-8000-00805f9b34fb");
        }
    },

    PEDOMETER_SERVICE_UUID_A5(UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb")) {

        @Override
        public String getWriteCharacteristic() {
            return "0000A502-0000-1000-8000-00805f9b34fb";
        }

        // Delegates to the base method, so this constant has no write-without-response
        // characteristic and the call returns null.
        @Override
        public String getWriteNoResponseCharacteristic() {
            return super.getWriteNoResponseCharacteristic();
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ListUtils.newArrayList("0000fcc7-0000-1000-8000-00805f9b34fb",
                    "0000A503-0000-1000-8000-00805f9b34fb",
                    "0000A501-0000-1000-8000-00805f9b34fb",
                    "0000A701-0000-1000-8000-00805f9b34fb");
        }
    },

    PEDOMETER_SERVICE_UUID_A5_DFU(UUID.fromString("0000A700-0000-1000-8000-00805f9b34fb")) {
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
            return ListUtils.newArrayList("0000A701-0000-1000-8000-00805f9b34fb");
        }
    },

    PEDOMETER_ANCS_SERVICE_UUID(UUID.fromString("0000fcc0-0000-1000-8000-00805f9b34fb")) {
        public String getWriteCharacteristic() {
            return "0000fcc6-0000-1000-8000-00805f9b34fb";
        }

        public List<String> getReadCharacteristic() {
            return ListUtils.newArrayList("0000fcc8-0000-1000-8000-00805f9b34fb");
        }
    },

    DEVICE_WIFI_SERVICE_UUID(UUID.fromString("0000AAAA-0000-1000-8000-00805F9B34FB")) {
        public String getWriteCharacteristic() {
            return "0000BBB0-0000-1000-8000-00805F9B34FB";
        }
    },

    /**
     * No body, so every getter falls back to the base behaviour and no write characteristic is
     * available for this service.
     */
    PEDOMETER_REALTIME_HR(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")),

    DEVICE_SERVICE_UUID_ALICE(UUID.fromString("0000AC00-0000-1000-8000-00805F9B34FB")) {
        @Override
        public String getWriteCharacteristic() {
            return BleConstants.DEVICE_ALICE_WRITE_DATA_UUID.getUuid().toString();
        }
    },

    ;
    /**
     * Not final: setUuid can replace it at runtime, and fromUuid compares against the current
     * value, so a replaced UUID changes which constant a lookup returns.
     */
    private UUID uuid;

    BleUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Base default; null means the service has no characteristic of this kind.
     */
    public String getWriteCharacteristic() {
        return null;
    }

    public String getWriteNoResponseCharacteristic() {
        return null;
    }

    public List<String> getEnableCharacteristic() {
        return Collections.emptyList();
    }

    /**
     * Default read list, used by every constant except PEDOMETER_ANCS_SERVICE_UUID.
     */
    public List<String> getReadCharacteristic() {
        return ListUtils.newArrayList(
                "00002a29-0000-1000-8000-00805f9b34fb",
                "00002a24-0000-1000-8000-00805f9b34fb",
                "00002a27-0000-1000-8000-00805f9b34fb",
                "00002a26-0000-1000-8000-00805f9b34fb",
                "00002a23-0000-1000-8000-00805f9b34fb",
                "0000fcc8-0000-1000-8000-00805f9b34fb");
    }

    public String getOtherWriteCharacteristic() {
        return null;
    }

    /**
     * Linear search in declaration order; returns null both for a null argument and for a UUID no
     * constant holds. UUID.equals compares the parsed 128-bit value, so the mixed letter case in
     * the literals above does not affect matching.
     */
    public static BleUuid fromUuid(UUID uuid) {
        if (uuid == null) return null;
        BleUuid[] values = BleUuid.values();
        for (BleUuid u : values) {
            if (u.uuid.equals(uuid)) {
                return u;
            }
        }
        return null;
    }
}
