/*
 * Packs a list of weekdays into a one-byte bitmask for the band, with one bit per day.
 */
package com.calrovia.android.ble.device.band.model.enums;

import java.util.List;

/**
 * <p>
 * 星期 位运算保存
 * </p>
 */

public enum Day {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    /**
     * Monday is bit 0 and Sunday is bit 6, so bit 7 is never set. A null or empty list gives 0,
     * and duplicates change nothing. Monday, Wednesday and Sunday give 0b0100_0101 (0x45).
     */
    public static byte dayByte(List<Day> dayList) {
        byte value = 0;
        if (dayList == null || dayList.isEmpty()) {
            return value;
        }
        for (Day day : dayList) {
            switch (day) {
                case MONDAY:
                    value |= 0b0000_0001;
                    break;
                case TUESDAY:
                    value |= 0b0000_0010;
                    break;
                case WEDNESDAY:
                    value |= 0b0000_0100;
                    break;
                case THURSDAY:
                    value |= 0b0000_1000;
                    break;
                case FRIDAY:
                    value |= 0b0001_0000;
                    break;
                case SATURDAY:
                    value |= 0b0010_0000;
                    break;
                case SUNDAY:
                    value |= 0b0100_0000;
                    break;
                default:
                    break;
            }
        }
        return value;
    }
}
