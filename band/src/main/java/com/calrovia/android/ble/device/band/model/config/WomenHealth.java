/*
 * Builds the women's health switch payloads on top of SwitchBasedTLVConfig. The outer class sends
 * the menstruation reminder day, the cycle length and the enable flag under WOMEN_HEALTH_SWITCH.
 * The nested Ovulation and Menstruation classes reuse the parent's value, padded to four bytes,
 * under their own types.
 */
package com.calrovia.android.ble.device.band.model.config;

import java.nio.ByteBuffer;

/**
 * <p>
 * 女性健康 生理周期提醒 排卵期提醒 月经开关
 * </p>
 */

public class WomenHealth extends SwitchBasedTLVConfig {
    /**
     * 经期提醒
     */
    private int menstruationDay;
    /**
     * 周期时长
     */
    private int period;

    @Override
    public Type getType() {
        return Type.WOMEN_HEALTH_SWITCH;
    }

    @Override
    protected byte[] getValue() {
        // The value is nine bytes: day and period cast to one byte each, six zero bytes, then 1 or
        // 0 for the switch state. For example, day 5, period 28 and enabled give 05 1C 00 00 00 00
        // 00 00 01.
        return new byte[]{
                (byte) menstruationDay,
                (byte) period,
                0, 0, 0, 0, 0, 0,
                (byte) (isEnable() ? 1 : 0)
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WomenHealth that = (WomenHealth) o;

        // Equality and hash use only getCommand(), so two instances that differ in day, period or
        // switch state compare equal.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    /**
     * 排卵期提醒
     */
    public static class Ovulation extends SwitchBasedTLVConfig {
        @Override
        protected byte[] getValue() {
            // Copies the parent value into a zero-filled 4-byte array, so a one-byte parent value
            // 01 becomes 01 00 00 00. A parent value longer than four bytes makes put throw
            // BufferOverflowException.
            return ByteBuffer.allocate(4).put(super.getValue()).array();
        }

        @Override
        public Type getType() {
            return Type.OVULATION_SWITCH;
        }
    }

    /**
     * 月经提醒
     */
    public static class Menstruation extends SwitchBasedTLVConfig {
        @Override
        protected byte[] getValue() {
            return ByteBuffer.allocate(4).put(super.getValue()).array();
        }

        @Override
        public Type getType() {
            return Type.MENSTRUATION_SWITCH;
        }
    }

    public int getMenstruationDay() {
        return menstruationDay;
    }

    public int getPeriod() {
        return period;
    }

    public void setMenstruationDay(int menstruationDay) {
        this.menstruationDay = menstruationDay;
    }

    public void setPeriod(int period) {
        this.period = period;
    }
}
