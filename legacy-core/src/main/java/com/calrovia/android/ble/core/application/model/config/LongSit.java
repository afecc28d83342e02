package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.application.model.enums.Day;
import com.calrovia.android.ble.core.application.model.enums.VibrationMode;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

/**
 * Push payload for the long-sit reminder. Every numeric field is narrowed to one byte on the wire,
 * so only 0 to 255 survive intact.
 */
public class LongSit extends AbstractConfig {
    private boolean           enable;
    /**
     * 属性组下标
     */
    private short             index;
    private short             startHour;
    private short             startMins;
    private short             endHour;
    private short             endMins;
    /**
     * 长坐时长
     */
    private short             duration;
    /**
     * 重复天下标
     */
    private List<Day>         repeatDays;
    /**
     * 震动模式
     */
    private VibrationMode     vibrationMode       = VibrationMode.CONTINUOUS_VIBRATION;
    /**
     * 持续时间
     */
    private short             vibrationDuration;
    /**
     * 振动级别
     */
    private short             vibrationLevel;
    /**
     * 间隔循环时的振动级别
     */
    private short             vibrationLevel1;

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_SEDENTARY_TO_PEDOMETER;
    }

    @Override
    public ByteBuffer createBuffer() {
        // Fifteen single bytes in fixed order: three leading 1 bytes, index, enable as 1 or 0,
        // start and end time, duration, repeat days, vibration mode, vibration duration, then both
        // levels. Casting keeps only the low 8 bits, so a duration of 300 goes out as 44.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(15).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 1)
                .put((byte) 1)
                .put((byte) 1)
                .put((byte) index)
                .put((byte) (enable ? 1 : 0))
                .put((byte) startHour)
                .put((byte) startMins)
                .put((byte) endHour)
                .put((byte) endMins)
                .put((byte) duration)
                .put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1);
        return byteBuffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // No default is pushed for this config, unlike Lost, which returns itself.
        return Collections.emptyList();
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

    public short getStartMins() {
        return startMins;
    }

    public short getEndHour() {
        return endHour;
    }

    public short getEndMins() {
        return endMins;
    }

    public short getDuration() {
        return duration;
    }

    public List<Day> getRepeatDays() {
        return repeatDays;
    }

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public short getVibrationDuration() {
        return vibrationDuration;
    }

    public short getVibrationLevel() {
        return vibrationLevel;
    }

    public short getVibrationLevel1() {
        return vibrationLevel1;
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

    public void setStartMins(short startMins) {
        this.startMins = startMins;
    }

    public void setEndHour(short endHour) {
        this.endHour = endHour;
    }

    public void setEndMins(short endMins) {
        this.endMins = endMins;
    }

    public void setDuration(short duration) {
        this.duration = duration;
    }

    public void setRepeatDays(List<Day> repeatDays) {
        this.repeatDays = repeatDays;
    }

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

}
