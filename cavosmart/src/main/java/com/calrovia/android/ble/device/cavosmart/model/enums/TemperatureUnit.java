/*
 * Holds the two temperature unit constants, C and F, with no codes or other fields attached.
 */
package com.calrovia.android.ble.device.cavosmart.model.enums;

public enum TemperatureUnit {
    C, F
}
