/*
 * Holds a sleep schedule and encodes it as the value part of a TLV setting tagged SLEEP_PLAN; the
 * inherited createBuffer wraps that value with the count, type code and length bytes. The time
 * fields are plain ints set and read through accessors, with no range checks.
 */
package com.calrovia.android.ble.core.application.model.config;

import java.nio.ByteBuffer;

public class SleepPlan extends TLVConfig {

    private int           sleepStartHour;
    private int           sleepStartMinutes;
    private int           sleepAwakeHour;
    private int           sleepAwakeMinutes;
    private short         sleepDurationMinutes;

    @Override
    public Type getType() {
        return Type.SLEEP_PLAN;
    }

    @Override
    protected byte[] getValue() {
        // Six bytes: start hour, start minute, awake hour and awake minute, each cut to its low 8
        // bits, then the duration as a big-endian short. For 23:30 to 07:15 with a duration of 465
        // the value is 17 1E 07 0F 01 D1.
        return ByteBuffer.allocate(6)
                .put((byte) sleepStartHour)
                .put((byte) sleepStartMinutes)
                .put((byte) sleepAwakeHour)
                .put((byte) sleepAwakeMinutes)
                .putShort(sleepDurationMinutes).array();
    }

    public int getSleepStartHour() {
        return sleepStartHour;
    }

    public int getSleepStartMinutes() {
        return sleepStartMinutes;
    }

    public int getSleepAwakeHour() {
        return sleepAwakeHour;
    }

    public int getSleepAwakeMinutes() {
        return sleepAwakeMinutes;
    }

    public short getSleepDurationMinutes() {
        return sleepDurationMinutes;
    }

    public void setSleepStartHour(int sleepStartHour) {
        this.sleepStartHour = sleepStartHour;
    }

    public void setSleepStartMinutes(int sleepStartMinutes) {
        this.sleepStartMinutes = sleepStartMinutes;
    }

    public void setSleepAwakeHour(int sleepAwakeHour) {
        this.sleepAwakeHour = sleepAwakeHour;
    }

    public void setSleepAwakeMinutes(int sleepAwakeMinutes) {
        this.sleepAwakeMinutes = sleepAwakeMinutes;
    }

    public void setSleepDurationMinutes(short sleepDurationMinutes) {
        this.sleepDurationMinutes = sleepDurationMinutes;
    }
}
