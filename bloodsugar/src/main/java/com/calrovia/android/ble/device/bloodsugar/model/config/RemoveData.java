/*
 * Builds the request that deletes readings on the meter: type picks the command and createBuffer
 * supplies a one-byte payload.
 */
package com.calrovia.android.ble.device.bloodsugar.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.bloodsugar.protocol.BloodSugarCommand;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RemoveData extends AbstractConfig {
    private int type;//删除数据的方式 0删除所有数据 1删除最新数据

    @Override
    public MeasureCommand getCommand() {
        // Only 0 removes everything; 1 or any other value removes just the newest reading.
        return type == 0 ? BloodSugarCommand.REMOVE_ALL_DATA : BloodSugarCommand.REMOVE_LATEST_DATA;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Both commands send this same payload byte.
        ByteBuffer alloc = ByteBuffer.allocate(1);
        alloc.put((byte) 0x11);
        return alloc;
    }

    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }
}
