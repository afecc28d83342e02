/*
 * Describes a disconnect request whose command is always DISCONNECT_BLE and whose payload is one
 * fixed byte, with no default values.
 */
package com.calrovia.android.ble.device.bloodsugar.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.bloodsugar.protocol.BloodSugarCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class DisconnectBle extends AbstractConfig {
    @Override
    public MeasureCommand getCommand() {
        return BloodSugarCommand.DISCONNECT_BLE;
    }

    /**
     * The payload is always the single byte 0x11; the command alone selects the disconnect.
     */
    @Override
    public ByteBuffer createBuffer() {
        ByteBuffer alloc = ByteBuffer.allocate(1);
        alloc.put((byte) 0x11);
        // The buffer is returned right after the put without a flip, so its position is 1 and
        // remaining() is 0.
        return alloc;
    }

    public List<? extends AbstractConfig> defaultValue() {
        // Null here means there are no default configurations.
        return null;
    }
}
