/*
 * Encodes the heart rate switch as two bytes for the heart rate switch command; defaultValue turns
 * it on.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class HeartRateSwitch extends AbstractConfig {

    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        // The first byte is the flag, 1 when enabled and 0 otherwise. The second byte is 1 in both
        // cases, so the payload is 01 01 or 00 01.
        buffer.put((enable ? (byte) 1 : (byte) 0));
        buffer.put((byte) 1);
        return buffer;
    }

    public List<? extends AbstractConfig> defaultValue() {
        this.enable = true;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.HEART_RATE_SWITCH;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
