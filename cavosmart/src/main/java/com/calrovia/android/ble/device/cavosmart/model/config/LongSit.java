/*
 * Describes a sedentary reminder and encodes it as an eight-byte payload for the long sit command.
 * The bytes are a leading zero, the enable flag, two zero bytes, duration, start hour, end hour
 * and the repeat-day byte from Day.dayByte. defaultValue sets no field, so an unconfigured
 * instance holds false, zeros and a null day list.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.model.enums.Day;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * 久坐提醒
 */
public class LongSit extends AbstractConfig {

    private boolean enable;
    /**
     * index is kept and exposed through its accessors but is not written into the payload.
     */
    private short index;
    private short startHour;
    private short endHour;
    private short duration;
    private List<Day> repeatDays;

    @Override
    public ByteBuffer createBuffer() {
        // 1 + 1 + 2 + 1 + 1 + 1 + 1 bytes written below
        ByteBuffer buffer = ByteBuffer.allocate(8);

        // Each short is cast to a byte, which keeps its low 8 bits, so values must stay within 0
        // to 255 to arrive unchanged; a duration of 300 would be sent as 44. The order of the puts
        // fixes each field's byte position.
        buffer
                .put((byte) 0x00)
                .put((enable ? (byte) 0x01 : (byte) 0x00))
                .putShort((short) 0)
                .put((byte) duration)
                .put((byte) startHour)
                .put((byte) endHour)
                .put(Day.dayByte(repeatDays));

        return buffer;
    }

    public List<? extends AbstractConfig> defaultValue() {

        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.LONG_SIT;
    }

    public boolean isEnable() {
        return enable;
    }

    public short getIndex() {
        return index;
    }

    public short getStartHour() {
        return startHour;
    }

    public short getEndHour() {
        return endHour;
    }

    public short getDuration() {
        return duration;
    }

    public List<Day> getRepeatDays() {
        return repeatDays;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setIndex(short index) {
        this.index = index;
    }

    public void setStartHour(short startHour) {
        this.startHour = startHour;
    }

    public void setEndHour(short endHour) {
        this.endHour = endHour;
    }

    public void setDuration(short duration) {
        this.duration = duration;
    }

    public void setRepeatDays(List<Day> repeatDays) {
        this.repeatDays = repeatDays;
    }
}
