/*
 * Supplies a two-byte target value as a TLV setting. TLVConfig.createBuffer wraps it with the
 * fixed STAND_UP_TIME_TARGET code.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.utils.DataUtils;

public class StandUpTime extends TLVConfig {

    private int value;

    @Override
    protected byte[] getValue() {
        // The int is cast to short first, so values outside the short range wrap: 70000 becomes
        // 4464.
        return DataUtils.to2Bytes((short) value);
    }

    @Override
    public Type getType() {
        return Type.STAND_UP_TIME_TARGET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        StandUpTime standUpTime = (StandUpTime) o;

        // getCommand is inherited from TLVConfig, so any two instances are equal.
        return getCommand() != null ? getCommand().equals(standUpTime.getCommand()) : standUpTime.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
