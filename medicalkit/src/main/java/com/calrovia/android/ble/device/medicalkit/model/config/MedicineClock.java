/*
 * Holds one medication reminder (warehouse, dose count, clock slot, hour, minute and repeat days)
 * and serializes it into a 7-byte payload tied to the clock-set command. createBuffer writes the
 * fields in a fixed order and returns the buffer positioned at its end, so whoever sends it must
 * flip it or read the backing array. Equality and hashing use only the warehouse index, so two
 * clocks for the same warehouse with different times compare equal.
 */
package com.calrovia.android.ble.device.medicalkit.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.medicalkit.protocol.MedicalCommand;
import com.calrovia.android.ble.device.medicalkit.model.enums.Day;

import java.nio.ByteBuffer;
import java.util.List;

public class MedicineClock extends AbstractConfig {

    /**
     * 对需要服药的仓库号
     */
    private int warehouseIndex;

    /**
     * 药物数量  一次服药数量
     */
    private int count;

    /**
     * 时钟下标
     */
    private int clockIndex;

    /**
     * 重复规则
     */
    private List<Day> repeatDays;

    /**
     * 提醒时间   时
     */
    private int hour;

    /**
     * 提醒时间    分
     */
    private int minutes;


    @Override
    public ByteBuffer createBuffer() {
        // 提醒时间距基准点的秒数，按3字节大端写入
        int second = hour * 3600 + minutes * 60;

        return ByteBuffer.allocate(7)
                .put((byte) warehouseIndex)
                .put((byte) count)
                .put((byte) clockIndex)
                .put((byte) (second / 65536))
                .put((byte) ((second % 65536) / 256))
                .put((byte) (second % 256))
                .put(Day.dayByte(repeatDays));
    }

    public List<? extends AbstractConfig> defaultValue() {
        // Returns null rather than an empty list, so callers must check for it.
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return MedicalCommand.CLOCK_SET;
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

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof MedicineClock)) return false;
        MedicineClock other = (MedicineClock) o;
        // The reverse canEqual check keeps equals symmetric if a subclass narrows what it accepts.
        if (!other.canEqual((Object) this)) return false;
        if (this.getWarehouseIndex() != other.getWarehouseIndex()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof MedicineClock;
    }

    @Override
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // Only the warehouse index feeds the hash, matching the single field compared in equals.
        result = result * PRIME + this.getWarehouseIndex();
        return result;
    }
}
