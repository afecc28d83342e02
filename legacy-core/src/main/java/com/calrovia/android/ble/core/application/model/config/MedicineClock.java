/*
 * Serializes one medicine alarm into a 7-byte frame for the medicine clock-set command. The frame
 * holds the warehouse index, count and clock index, then a three-byte seconds-of-day value and the
 * repeat-day byte. Callers fill the fields through the setters before createBuffer runs, and no
 * field is range-checked on the way.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.application.model.enums.Day;
import com.calrovia.android.ble.core.frame.MedicineCommand;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

public class MedicineClock extends AbstractConfig {


    /**
     * Warehouse index, count and clock index are each cast to one byte, so only their low 8 bits
     * are sent.
     */
    private int warehouseIndex;

    private int count;

    private int clockIndex;

    /**
     * 重复天下标
     */
    private List<Day>         repeatDays;

    /**
     * Only hour*3600 + minutes*60 reaches the device, so hour 0 with 90 minutes sends the same
     * bytes as 1:30.
     */
    private int hour;

    private int minutes;

    @Override
    public ByteBuffer createBuffer() {

        // The seconds sent are hour*3600 + minutes*60 from the day's start, whatever today's
        // clock changes. Example: 08:30 gives 30600 seconds. A day reaches 86399, beyond 65535,
        // so three bytes are needed.
        int second = hour * 3600 + minutes * 60;

        // The seconds are split by hand, most significant byte first. For example, 30600 becomes 0
        // (30600/65536), 119 (30600%65536/256) and 136 (30600%256).
        final ByteBuffer byteBuffer = ByteBuffer.allocate(7).put((byte) warehouseIndex)
                .put((byte) count)
                .put((byte) clockIndex)
                .put((byte) (second/(256*256)))
                .put((byte) (second%(256*256)/256))
                .put((byte) (second%256))
                .put(Day.dayByte(repeatDays));
        return byteBuffer;
    }

    /**
     * There is no default alarm list to offer.
     */
    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Callers get null here, not an empty list.
        return null;
    }

    @Override
    public Command getCommand() {
        return MedicineCommand.CLOCK_SET;
    }

    public int getWarehouseIndex() {
        return warehouseIndex;
    }

    public int getCount() {
        return count;
    }

    public int getClockIndex() {
        return clockIndex;
    }

    public List<Day> getRepeatDays() {
        return repeatDays;
    }

    public int getHour() {
        return hour;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setWarehouseIndex(int warehouseIndex) {
        this.warehouseIndex = warehouseIndex;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setClockIndex(int clockIndex) {
        this.clockIndex = clockIndex;
    }

    public void setRepeatDays(List<Day> repeatDays) {
        this.repeatDays = repeatDays;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
