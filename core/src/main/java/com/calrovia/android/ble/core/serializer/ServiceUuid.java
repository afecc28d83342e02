/*
 * Lists the known GATT services by UUID. Each constant overrides only the channels it has, and the
 * base methods supply the defaults: null write channels, an empty enable list, a shared six-entry
 * read list and no other-write channel. fromUuid turns a discovered service UUID into its
 * constant, or into null when none matches.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.util.ArrayListUtil;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public enum ServiceUuid {
    /**
     * The only constant with an other-write channel. That channel is the same string that
     * DEVICE_WIFI_SERVICE_UUID uses as its write characteristic.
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
            return ArrayListUtil.newArrayList("0000BBB1-0000-1000-8000-00805F9B34FB", "0000A625-0000-1000-8000-00805f9b34fb", "0000a620-0000-1000-8000-00805f9b34fb", "0000a621-0000-1000-8000-00805f9b34fb", "0000A701-0000-1000-8000-00805f9b34fb");
        }
    },
    /**
     * Uses the same write and no-response channels as the constant above. It enables three
     * characteristics, not five.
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
            return ArrayListUtil.newArrayList("0000A625-0000-1000-8000-00805f9b34fb", "0000a620-0000-1000-8000-00805f9b34fb", "0000a621-0000-1000-8000-00805f9b34fb");
        }
    },
    /**
     * Only a write channel and one enable characteristic, so the no-response channel is null.
     */
    DEVICE_A7_SERVICE_UUID(UUID.fromString("0000FFD0-0000-1000-8000-00805f9b34fb")) {
        @Override
        public String getWriteCharacteristic() {
            return "0000FFD1-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0000FFD2-0000-1000-8000-00805f9b34fb");
        }
    },
    /**
     * Same shape as the previous constant, with its own characteristics.
     */
    DEVICE_A8_SERVICE_UUID(UUID.fromString("0000FF00-0000-1000-8000-00805f9b34fb")) {
        @Override
        public String getWriteCharacteristic() {
            return "0000FF02-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0000FF01-0000-1000-8000-00805f9b34fb");
        }
    },
    // PEDOMETER_START
    PEDOMETER_SERVICE_UUID_A5(UUID.fromString("0000A500-0000-1000-8000-00805f9b34fb")) {
        @Override
        public String getWriteCharacteristic() {
            return "0000A502-0000-1000-8000-00805f9b34fb";
        }
        @Override
        public String getWriteNoResponseCharacteristic() {
            // Returns the base null, the same as not overriding it.
            return super.getWriteNoResponseCharacteristic();
        }
        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0000fcc7-0000-1000-8000-00805f9b34fb", "0000A503-0000-1000-8000-00805f9b34fb", "0000A501-0000-1000-8000-00805f9b34fb","0000A701-0000-1000-8000-00805f9b34fb");
        }
    },
    /**
     * The enable list holds only the A701 characteristic, which also appears in the enable lists
     * of the A6 and A5 services.
     */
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
            return ArrayListUtil.newArrayList("0000A701-0000-1000-8000-00805f9b34fb");
        }
    },
    /**
     * Overrides the read list with a single characteristic instead of the shared default six.
     */
    PEDOMETER_ANCS_SERVICE_UUID(UUID.fromString("0000fcc0-0000-1000-8000-00805f9b34fb")) {
        @Override
        public String getWriteCharacteristic() {
            return "0000fcc6-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getReadCharacteristic() {
            return ArrayListUtil.newArrayList("0000fcc8-0000-1000-8000-00805f9b34fb");
        }
    },
    // PEDOMETER_END
    DEVICE_WIFI_SERVICE_UUID(UUID.fromString("0000AAAA-0000-1000-8000-00805F9B34FB")) {
        // Has only a write channel. Its enable list stays empty.
        @Override
        public String getWriteCharacteristic() {
            return "0000BBB0-0000-1000-8000-00805F9B34FB";
        }
    },
    /**
     * Overrides nothing, so every channel method returns its default.
     */
    PEDOMETER_REALTIME_HR(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")); // 心率服务

    private UUID uuid;

    ServiceUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * The UUID can be replaced at runtime. Constants are shared, so the change affects every user
     * and what fromUuid matches.
     */
    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getWriteCharacteristic() {
        return null;
    }

    public String getWriteNoResponseCharacteristic() {
        return null;
    }

    public List<String> getEnableCharacteristic() {
        return Collections.emptyList();
    }

    public List<String> getReadCharacteristic() {
        return ArrayListUtil.newArrayList("00002a29-0000-1000-8000-00805f9b34fb", "00002a24-0000-1000-8000-00805f9b34fb", "00002a27-0000-1000-8000-00805f9b34fb", "00002a26-0000-1000-8000-00805f9b34fb", "00002a23-0000-1000-8000-00805f9b34fb", "0000fcc8-0000-1000-8000-00805f9b34fb");
    }

    public String getOtherWriteCharacteristic() {
        return null;
    }

    /**
     * UUID.equals compares values, so the letter case of the strings the constants were parsed
     * from does not matter.
     */
    public static ServiceUuid fromUuid(UUID uuid) {
        if (uuid == null) {
            return null;
        }
        for (ServiceUuid item : values()) {
            // The constants' UUIDs are all distinct, so at most one can match.
            if (item.uuid.equals(uuid)) {
                return item;
            }
        }
        return null;
    }
}
