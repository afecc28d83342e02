/*
 * Holds the drink-water reminder settings and packs them into a fixed 15-byte big-endian payload,
 * sent under the DRINK_WATER_REMINDER command. Callers fill the fields through the setters, and
 * createBuffer then reads all of them in one pass. vibrationMode has no default, so it must be set
 * before serializing or createBuffer throws NullPointerException.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.application.model.enums.VibrationMode;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

public class DrinkWaterReminder extends AbstractConfig {
    /**
     * Written as the first byte of the payload. It starts at 1 unless setType changes it.
     */
    private int type = 1;
    private boolean enable;
    private int startHour;
    private int startMins;
    private int endHour;
    private int endMins;
    private int durationMins;

    private VibrationMode vibrationMode;
    private int vibrationDuration;
    private int vibrationLevel;
    private int vibrationLevel1;

    @Override
    public ByteBuffer createBuffer() {
        // The 15 bytes are 1 type, 4 enable, 4 time bytes, 2 duration and 4 vibration bytes.
        // enable goes through putInt, so it takes four bytes: 00 00 00 01 when on. Each value is
        // narrowed by its cast, so a duration of 300 minutes fits the two-byte short, but an hour
        // of 256 would be sent as 0.
        return ByteBuffer.allocate(15)
                .put((byte) type)
                .putInt(enable?(byte)1:(byte)0)
                .put((byte) startHour)
                .put((byte) startMins)
                .put((byte) endHour)
                .put((byte) endMins)
                .putShort((short) durationMins)
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1)
                ;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns null rather than a list, so callers get no default instance of this config.
        return null;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.DRINK_WATER_REMINDER;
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

    public void setDurationMins(int durationMins) {
        this.durationMins = durationMins;
    }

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
