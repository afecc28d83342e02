/*
 * Maps each band vibration mode to its integer code, which getValue returns; continuous vibration
 * is 0 and the four intermittent modes are 1 to 4.
 */
package com.calrovia.android.ble.device.band.model.enums;

public enum  VibrationMode {
    CONTINUOUS_VIBRATION(0),INTERMITTENT_VIBRATION1(0x01),INTERMITTENT_VIBRATION2(0x02),INTERMITTENT_VIBRATION3(0x03),INTERMITTENT_VIBRATION4(0x04);

    private int vibrationModeValue;

    VibrationMode(int vibrationModeValue) {
        this.vibrationModeValue = vibrationModeValue;
    }
    public int getValue(){
        return vibrationModeValue;
    }
}
