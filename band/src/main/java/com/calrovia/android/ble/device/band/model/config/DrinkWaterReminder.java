/*
 * Holds a drink-water reminder and packs it into one 15-byte frame in createBuffer. The reminder
 * has an on/off flag, a start and end time, an interval in minutes and vibration settings. The
 * setters store values as ints, and createBuffer narrows each one to the width the frame gives it,
 * so out-of-range values are cut down rather than rejected. getCommand names the command the frame
 * goes out with, and equals and hashCode key on that command alone.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Drink-water reminder settings, sent with the DRINK_WATER_REMINDER command.
 */
public class DrinkWaterReminder extends AbstractConfig {

    /**
     * Sent as the first byte; defaults to 1.
     */
    private int type = 1;

    /**
     * Starts false, so an instance sends 00 00 00 00 for this field until setEnable(true) is
     * called.
     */
    private boolean enable;
    /**
     * 提醒开始时间，小时
     */
    private int startHour;

    /**
     * 提醒开始时间，分钟
     */
    private int startMins;

    /**
     * 提醒结束时间，小时
     */
    private int endHour;

    /**
     * 提醒结束时间，分钟
     */
    private int endMins;

    /**
     * 提醒间隔时间，分钟
     */
    private int durationMins;

    /**
     * 震动模式
     */
    private VibrationMode vibrationMode;

    /**
     * 震动延时
     */
    private int vibrationDuration;

    /**
     * 震动强度
     */
    private int vibrationLevel;

    /**
     * 震动强度1
     */
    private int vibrationLevel1;


    /**
     * The 15 bytes are: type (1), enable as a four-byte int (4), four time bytes (4), interval as
     * a 16-bit short (2), then mode, duration and two levels (4), so 1 + 4 + 4 + 2 + 4 = 15. In
     * big-endian order, enable true goes out as 00 00 00 01. vibrationMode has no default and must
     * be set first.
     */
    @Override
    public ByteBuffer createBuffer() {

        // No order call is needed because a new ByteBuffer is already big-endian. The int fields
        // keep only their low byte and durationMins keeps its low 16 bits, so 90 minutes goes out
        // as 00 5A and 70000 as 0x1170. The buffer is returned without a flip, with its position
        // at 15.
        return ByteBuffer.allocate(15)
                .put((byte) type)
                .putInt((byte) (enable ? 1 : 0))
                .put((byte) startHour)
                .put((byte) startMins)
                .put((byte) endHour)
                .put((byte) endMins)
                .putShort((short) durationMins)
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1);
    }

    /**
     * No default reminder is pushed.
     */
    public List<? extends AbstractConfig> defaultValue() {
        // Returns null rather than an empty list, so a caller that iterates the result must check
        // for null first.
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.DRINK_WATER_REMINDER;
    }

    /**
     * Only the command is compared, so every DrinkWaterReminder equals every other whatever its
     * times.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass test keeps subclasses from ever equalling this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DrinkWaterReminder that = (DrinkWaterReminder) o;
        // getCommand returns the same constant for every instance, so two DrinkWaterReminder
        // objects that reach this line are always equal.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public int getType() {
        return type;
    }

    public boolean isEnable() {
        return enable;
    }

    public int getStartHour() {
        return startHour;
    }

    public int getStartMins() {
        return startMins;
    }

    public int getEndHour() {
        return endHour;
    }

    public int getEndMins() {
        return endMins;
    }

    public int getDurationMins() {
        return durationMins;
    }

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public int getVibrationDuration() {
        return vibrationDuration;
    }

    public int getVibrationLevel() {
        return vibrationLevel;
    }

    public int getVibrationLevel1() {
        return vibrationLevel1;
    }

    /**
     * Only the low byte is sent, so type 257 goes out as 1.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setStartHour(int startHour) {
        this.startHour = startHour;
    }

    public void setStartMins(int startMins) {
        this.startMins = startMins;
    }

    public void setEndHour(int endHour) {
        this.endHour = endHour;
    }

    public void setEndMins(int endMins) {
        this.endMins = endMins;
    }

    /**
     * Only the low 16 bits are sent, so values from 0 to 65535 keep their bytes.
     */
    public void setDurationMins(int durationMins) {
        this.durationMins = durationMins;
    }

    /**
     * This field has no default, so a non-null mode must be set before createBuffer, or getValue
     * throws NullPointerException.
     */
    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public void setVibrationDuration(int vibrationDuration) {
        this.vibrationDuration = vibrationDuration;
    }

    public void setVibrationLevel(int vibrationLevel) {
        this.vibrationLevel = vibrationLevel;
    }

    public void setVibrationLevel1(int vibrationLevel1) {
        this.vibrationLevel1 = vibrationLevel1;
    }
}
