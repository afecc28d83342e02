/*
 * Holds one int setting and serializes it as a single byte, sent under the command
 * CavoCommand.LONG_SIT; defaultValue offers the instance itself with type left at 0.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class TimeFormat extends AbstractConfig {

    private int type;

    @Override
    public ByteBuffer createBuffer() {
        // One byte holding the low 8 bits of type.
        ByteBuffer buffer = ByteBuffer.allocate(1);
        // The cast keeps only the low 8 bits, so type 257 is sent as 1.
        buffer.put((byte) type);
        // The buffer is returned as written, with position 1 and limit 1.
        return buffer;
    }

    /**
     * No field is set here, so an unconfigured instance sends type 0.
     */
    public List<? extends AbstractConfig> defaultValue() {
        // The list holds this same instance, not a copy.
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.LONG_SIT;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
