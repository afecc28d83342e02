/*
 * Sends an int target as the four-byte value from HexUtils.to4Bytes inside a TLV setting tagged
 * STAND_UP_TIME_TARGET.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.util.HexUtils;

import lombok.Setter;

@Setter
public class StandUpTime extends TLVConfig {

    private int value;

    @Override
    public Type getType() {
        return Type.STAND_UP_TIME_TARGET;
    }

    @Override
    protected byte[] getValue() {
        return HexUtils.to4Bytes(value);
    }
}
