package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class NightMode extends AbstractConfig {
    /**
     * 夜间模式
     */
    private boolean enable;
    private short   startHour;
    private short   startMins;
    private short   endHour;
    private short   endMins;

    @Override
    public ByteBuffer createBuffer() {
        // Enabled is sent as 1 and disabled as 2, matching Lost but not Silence. Times go out as
        // single raw bytes with no range check.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 1 : 2))
                .put((byte) startHour)
                .put((byte) startMins)
                .put((byte) endHour)
                .put((byte) endMins);
        return byteBuffer;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_ATNIGHT;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // No default is pushed, so callers receive an empty list, not null.
        return Collections.emptyList();
    }

    public boolean isEnable() {
        return enable;
    }

    public short getStartHour() {
        return startHour;
    }

    public short getStartMins() {
        return startMins;
    }

    public short getEndHour() {
        return endHour;
    }

    public short getEndMins() {
        return endMins;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setStartHour(short startHour) {
        this.startHour = startHour;
    }

    public void setStartMins(short startMins) {
        this.startMins = startMins;
    }

    public void setEndHour(short endHour) {
        this.endHour = endHour;
    }

    public void setEndMins(short endMins) {
        this.endMins = endMins;
    }
}
