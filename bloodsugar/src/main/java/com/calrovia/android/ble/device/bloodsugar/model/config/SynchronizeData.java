/*
 * Builds the request that pulls stored readings from the meter, with count deciding both the
 * command and whether a payload exists.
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
public class SynchronizeData extends AbstractConfig {
    private int count;

    @Override
    public MeasureCommand getCommand() {
        // A count of zero or below asks for the whole history, and createBuffer then returns null.
        return count > 0 ? BloodSugarCommand.SYNC_HISTORY_DATA_BY_COUNT : BloodSugarCommand.SYNC_HISTORY_DATA;
    }

    @Override
    public ByteBuffer createBuffer() {
        ByteBuffer alloc = count > 0 ? ByteBuffer.allocate(1) : null;
        if (alloc != null) {
            // Only the low eight bits are sent, so a count of 300 goes out as 44.
            alloc.put((byte) count);
        }
        return alloc;
    }

    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }
}
