/*
 * Lists the seven weekdays and packs a list of them into one byte bitmask, with one bit per day
 * from Monday in bit 0 up to Sunday in bit 6.
 */
package com.calrovia.android.ble.device.cavosmart.model.enums;

import java.util.List;

public enum Day {
    /**
     * monday
     */
    MONDAY,
    /**
     * tuesday
     */
    TUESDAY,
    /**
     * wednesday
     */
    WEDNESDAY,
    /**
     * thursday
     */
    THURSDAY,
    /**
     * friday
     */
    FRIDAY,
    /**
     * saturday
     */
    SATURDAY,
    /**
     * sunday
     */
    SUNDAY;

    /**
     * Repeated days set the same bit again, so list order and duplicates do not change the result,
     * and bit 7 is never set; for example, [MONDAY, FRIDAY] gives 1 | 16 = 0x11.
     */
    public static byte dayByte(List<Day> dateList) {
        // A null or empty list returns 0, the same value as a list with no days set.
        if (dateList == null || dateList.isEmpty()) {
            return 0;
        }
        byte da = 0x00;
        for (Day day : dateList) {
            switch (day) {
                case MONDAY:
                    da = (byte) (da | 1 << 0);
                    break;
                case TUESDAY:
                    da = (byte) (da | 1 << 1);
                    break;
                case WEDNESDAY:
                    da = (byte) (da | 1 << 2);
                    break;
                case THURSDAY:
                    da = (byte) (da | 1 << 3);
                    break;
                case FRIDAY:
                    da = (byte) (da | 1 << 4);
                    break;
                case SATURDAY:
                    da = (byte) (da | 1 << 5);
                    break;
                case SUNDAY:
                    da = (byte) (da | 1 << 6);
                    break;
                default:
                    break;
            }
        }
        return da;
    }
}
