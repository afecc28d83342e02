/*
 * Describes the GATT layout the core uses for the watch. PROTOCOL overrides the service UUID, the
 * characteristic that is written to and the list of characteristics whose notifications are
 * enabled. It inherits the enum-level list of characteristics to read.
 */
package com.calrovia.android.ble.device.cavosmart.protocol;

import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.util.ArrayListUtil;

import java.util.List;
import java.util.UUID;

public enum CavoService implements Service {
    PROTOCOL {
        @Override
        public UUID getUuid() {
            return UUID.fromString("000001FF-3C17-D293-8E48-14FE2E4DA212");
        }

        @Override
        public String getWriteCharacteristic() {
            return "0000ff02-0000-1000-8000-00805f9b34fb";
        }

        @Override
        public List<String> getEnableCharacteristic() {
            return ArrayListUtil.newArrayList("0000ff03-0000-1000-8000-00805f9b34fb");
        }
    };

    @Override
    public UUID getUuid() {
        // Defaults for constant bodies; PROTOCOL, the only constant, overrides this one, the write
        // characteristic and the enable list.
        return null;
    }

    @Override
    public String getWriteCharacteristic() {
        return null;
    }

    @Override
    public String getWriteNoResponseCharacteristic() {
        // PROTOCOL does not override this, so it has no write-without-response characteristic.
        return null;
    }

    @Override
    public List<String> getEnableCharacteristic() {
        return null;
    }

    @Override
    public List<String> getReadCharacteristic() {
        // PROTOCOL does not override this, so it uses this list.
        return ArrayListUtil.newArrayList(
                "00002a29-0000-1000-8000-00805f9b34fb", // ManufacturerName
                "00002a24-0000-1000-8000-00805f9b34fb", //m_ModelNumber
                "00002a27-0000-1000-8000-00805f9b34fb", //m_HardwareRevision
                "00002a26-0000-1000-8000-00805f9b34fb", //m_FirmwareRevision
                "00002a23-0000-1000-8000-00805f9b34fb", //m_SystemId
                "0000fcc8-0000-1000-8000-00805f9b34fb"
        );
    }
}
