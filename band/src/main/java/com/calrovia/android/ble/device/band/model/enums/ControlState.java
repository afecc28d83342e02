package com.calrovia.android.ble.device.band.model.enums;

/**
 * What the band asks of a sport in PEDOMETER_CONTROL (0xC0), byte 3: start, pause, resume or
 * end. The byte values 0 to 3 are not confirmed against a band. valueOf gives null for any other
 * value.
 */
public enum ControlState {
    START(0), PAUSE(1), RESUME(2), END(3);

    private final int value;

    ControlState(int value) {
        this.value = value;
    }

    public static ControlState valueOf(int value) {
        for (ControlState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        return null;
    }
}
