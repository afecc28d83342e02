/*
 * Holds one on/off setting and serializes it for the device: createBuffer turns the flag into a
 * one-byte payload, getCommand tags it with CavoCommand.RAISE, and defaultValue switches it on and
 * wraps this object in a list.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class Raise extends AbstractConfig {

    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        // A single byte: 1 when enabled, 0 when not.
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put(enable ? (byte) 1 : (byte) 0);
        // The buffer comes back unflipped, with position and limit both at 1, so remaining() is 0.
        return buffer;
    }

    /**
     * The default is enabled and returns this instance.
     */
    public List<? extends AbstractConfig> defaultValue() {
        // This mutates the instance itself, so calling it overwrites an earlier setEnable(false).
        this.enable = true;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.RAISE;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
