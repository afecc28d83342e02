/*
 * Serializes the heart-rate detection switch in one of two layouts chosen by isFatScale, and
 * getCommand uses the same flag to pick the matching command. In both layouts the switch is
 * written as 1 for on and 2 for off, not 0. isFatScale must be set before createBuffer and
 * getCommand are called, so that the payload and the command agree.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.protocol.DeviceCommand;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ListUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class HeartRateSwitch extends AbstractConfig {
    private boolean enable;

    private boolean isFatScale;

    private short startHour;
    private short startMins;
    private short endHour;
    private short endMins;

    @Override
    public ByteBuffer createBuffer() {

        ByteBuffer buffer;

        if (!isFatScale) {
            // Any nonzero bound turns the window on. A window of 00:00 to 00:00 looks the same as
            // no window, so it is never sent.
            boolean timeEnable = startHour > 0
                    || startMins > 0
                    || endHour > 0
                    || endMins > 0;
            // 1 byte for the switch, plus 4 for start hour, start minute, end hour and end minute
            // when a window is present. For example, 22:30 to 07:00 gives 5 bytes.
            buffer = ByteBuffer
                    .allocate(1 + (timeEnable ? 4 : 0))
                    .order(ByteOrder.BIG_ENDIAN)
                    .put(enable ? (byte)1 : 2);
            if (timeEnable) {
                buffer.put((byte) startHour)
                        .put((byte) startMins)
                        .put((byte) endHour)
                        .put((byte) endMins);
            }
        } else {
            // 3 bytes: the command value of PUSH_HEART_RATE_SWITCH_FOR_A6 as a big-endian short,
            // then the switch. The time window is ignored in this layout.
            buffer = ByteBuffer
                    .allocate(3)
                    .order(ByteOrder.BIG_ENDIAN)
                    .putShort((short) DeviceCommand.PUSH_HEART_RATE_SWITCH_FOR_A6.getCommandValue())
                    .put(enable ? (byte)1 : 2)
            ;

        }
        return buffer;
    }

    @Override
    public Command getCommand() {
        return isFatScale ? DeviceCommand.PUSH_HEART_RATE_SWITCH_FOR_A6 : com.calrovia.android.ble.core.command.Command.PUSH_HEART_RATE_DETECTION_PEDOMETER;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Turns the switch on in this instance and returns it, overwriting any earlier setting.
        this.enable = true;
        return ListUtils.newArrayList(this);
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isFatScale() {
        return isFatScale;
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

    public void setFatScale(boolean fatScale) {
        isFatScale = fatScale;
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
