package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class Silence extends AbstractConfig {
    /**
     * 勿扰模式
     */
    private boolean enable;
    private short startHour;
    private short startMins;
    private short endHour;
    private short endMins;
    private boolean isEnableRaise = false;

    @Override
    public ByteBuffer createBuffer() {

        // Thirteen bytes allocated but only nine written: enable as 1 or 0, start and end time,
        // three zero bytes, then the raise flag. The last four stay zero from allocation.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN)
                .put((byte) (enable ? 1 : 0))
                .put((byte) startHour)
                .put((byte) startMins)
                .put((byte) endHour)
                .put((byte) endMins)
                .put(new byte[3])
                .put((byte) (isEnableRaise ? 1 : 0));
        return byteBuffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Nothing is pushed by default, so callers receive an empty list, not null.
        return Collections.emptyList();
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_DISTURB;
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

    public boolean isEnableRaise() {
        return isEnableRaise;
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

    public void setEnableRaise(boolean enableRaise) {
        isEnableRaise = enableRaise;
    }
}
