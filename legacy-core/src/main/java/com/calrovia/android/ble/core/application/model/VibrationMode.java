/*
 * Lists the vibration patterns, one continuous and four intermittent, each bound to a fixed
 * integer code that getValue returns.
 */
package com.calrovia.android.ble.core.application.model;

public enum VibrationMode {

    CONTINUOUS_VIBRATION(0), // 持续震动
    INTERMITTENT_VIBRATION1(1), // 间歇
    INTERMITTENT_VIBRATION2(2), // 间歇
    INTERMITTENT_VIBRATION3(3), // 间歇
    INTERMITTENT_VIBRATION4(4);// 间歇

    private int vibrationModeValue;


    VibrationMode(int vibrationModeValue) {
        this.vibrationModeValue = vibrationModeValue;
    }

    public int getValue() {
        return vibrationModeValue;
    }
}
