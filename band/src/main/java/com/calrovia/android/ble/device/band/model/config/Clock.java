/*
 * Holds the settings of one alarm slot and packs them into the byte frame pushed with the
 * PUSH_ALARM_CLOCK_TO_PEDOMETER command. Callers fill the fields through the setters, then
 * createBuffer writes them in a fixed order and getCommand supplies the command they travel with.
 * Equality and hashing use the slot index alone, so a set or map keeps at most one alarm per
 * index.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.Day;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * 闹钟设置
 */
@DataType(value = 1)
public class Clock extends AbstractConfig {

    /**
     * 设置闹钟的下标
     */
    private short index;
    /**
     * 开关
     */
    private boolean enable;
    /**
     * 小时
     */
    private short hour;
    /**
     * 分钟
     */
    private short min;
    /**
     * 重复日期
     */
    private List<Day> repeatDays;
    /**
     * 震动模式
     */
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    /**
     * 震动延时
     */
    private short vibrationDuration;
    /**
     * 震动强度
     */
    private short vibrationLevel;

    /**
     * 震动强度1
     */
    private short vibrationLevel1;


    /**
     * Fixed 12-byte frame that starts with two constant 0x01 bytes. The short fields are cast to
     * bytes, so only their low 8 bits are sent. The repeat days are encoded by Day.dayByte.
     */
    @Override
    public ByteBuffer createBuffer() {
        // ByteBuffer.put returns the same buffer, so the chain writes in order and returns that
        // buffer without a flip, with its position after the last byte written. A narrowing cast
        // keeps only the low byte, so hour 300 is sent as 44 and index -1 as 0xFF.
        return ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0x01)
                .put((byte) 0x01)
                .put((byte) index)
                .put((byte) (enable ? 1 : 0))
                .put((byte) hour)
                .put((byte) min)
                .put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1);
    }

    /**
     * No alarms are configured by default.
     */
    public List<? extends AbstractConfig> defaultValue() {
        // The shared empty list cannot be modified; adding to it throws
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_ALARM_CLOCK_TO_PEDOMETER;
    }

    public boolean isEnable() {
        return this.enable;
    }

    public short getIndex() {
        return this.index;
    }

    public short getHour() {
        return this.hour;
    }

    public short getMin() {
        return this.min;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it reach the next
     * buffer.
     */
    public List<Day> getRepeatDays() {
        return this.repeatDays;
    }

    public VibrationMode getVibrationMode() {
        return this.vibrationMode;
    }

    public short getVibrationDuration() {
        return this.vibrationDuration;
    }

    public short getVibrationLevel() {
        return this.vibrationLevel;
    }

    public short getVibrationLevel1() {
        return this.vibrationLevel1;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The index drives equals and hashCode, so changing it on an instance already held in a hash
     * set or map leaves the entry filed under the old hash.
     */
    public void setIndex(short index) {
        this.index = index;
    }

    public void setHour(short hour) {
        this.hour = hour;
    }

    public void setMin(short min) {
        this.min = min;
    }

    /**
     * Keeps the caller's list reference, so later edits to that list change what createBuffer
     * encodes.
     */
    public void setRepeatDays(List<Day> repeatDays) {
        this.repeatDays = repeatDays;
    }

    /**
     * A null mode makes createBuffer throw NullPointerException at getValue; otherwise the field
     * starts as CONTINUOUS_VIBRATION.
     */
    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public void setVibrationDuration(short vibrationDuration) {
        this.vibrationDuration = vibrationDuration;
    }

    public void setVibrationLevel(short vibrationLevel) {
        this.vibrationLevel = vibrationLevel;
    }

    public void setVibrationLevel1(short vibrationLevel1) {
        this.vibrationLevel1 = vibrationLevel1;
    }

    /**
     * Only index is compared, so alarms in the same slot count as one whatever their time or days.
     * hashCode matches: index 2 gives 59 + 2 = 61.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Clock)) return false;
        final Clock other = (Clock) o;
        // Asking the other side lets a subclass that overrides canEqual refuse equality with a
        // plain Clock, which keeps equals symmetric.
        if (!other.canEqual(this)) return false;
        if (this.getIndex() != other.getIndex()) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Clock;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getIndex();
        return result;
    }
}
