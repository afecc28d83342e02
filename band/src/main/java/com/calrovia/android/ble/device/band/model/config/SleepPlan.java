/*
 * Holds a planned sleep schedule as a SLEEP_PLAN TLV value. The value is four one-byte time fields
 * followed by a two-byte duration. Equality relies on getCommand() from the parent.
 */
package com.calrovia.android.ble.device.band.model.config;

import java.nio.ByteBuffer;

import lombok.Getter;
import lombok.Setter;

/**
 * 睡眠计划
 */
@Getter
@Setter
public class SleepPlan extends TLVConfig {

    /** 计划睡觉起始时间小时 */
    private int sleepStartHour;

    /** 计划睡觉起始时间分钟 */
    private int sleepStartMinutes;

    /** 计划醒来小时 */
    private int sleepAwakeHour;

    /** 计划醒来分钟 */
    private int sleepAwakeMinutes;

    /** 计划睡眠时长,单位分钟,2字节 */
    private short sleepDurationMinutes;


    @Override
    protected byte[] getValue() {

        // The six bytes are four int fields narrowed to one byte each, then the duration as a
        // big-endian short. For example, 23:30 to 07:00 with 450 minutes gives 0x17 0x1E 0x07 0x00
        // 0x01 0xC2.
        return ByteBuffer.allocate(3 + 3)
                .put((byte)sleepStartHour)
                .put((byte)sleepStartMinutes)
                .put((byte)sleepAwakeHour)
                .put((byte)sleepAwakeMinutes)
                .putShort(sleepDurationMinutes)
                .array();
    }

    /**
     * The type sent with the TLV value comes from here.
     */
    @Override
    public Type getType() {
        return Type.SLEEP_PLAN;
    }

    /**
     * Two plans with different times compare equal whenever their getCommand() values are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SleepPlan sleepPlan = (SleepPlan) o;
        return getCommand() != null ? getCommand().equals(sleepPlan.getCommand()) : sleepPlan.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }
}
