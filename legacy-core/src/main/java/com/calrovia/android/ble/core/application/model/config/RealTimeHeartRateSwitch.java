package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * enable is never serialized here. createBuffer returns null, so the switch state reaches nothing
 * through this class.
 */
public class RealTimeHeartRateSwitch extends AbstractConfig {

    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        return null;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.REALTIME_HR;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // The default is this instance with enable left as set, false on a fresh object.
        return ListUtils.newArrayList(this);
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof RealTimeHeartRateSwitch)) {
            return false;
        }
        RealTimeHeartRateSwitch other = (RealTimeHeartRateSwitch) o;
        if (!other.canEqual(this)) {
            return false;
        }
        return isEnable() == other.isEnable();
    }

    protected boolean canEqual(Object other) {
        return other instanceof RealTimeHeartRateSwitch;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        // Gives 138 for true and 156 for false, consistent with equals comparing enable alone.
        result = result * prime + (isEnable() ? 79 : 97);
        return result;
    }
}
