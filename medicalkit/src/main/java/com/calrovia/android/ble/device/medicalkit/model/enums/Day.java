/*
 * Lists the seven weekdays and packs a list of them into one repeat-rule byte, with Monday in bit
 * 0 through Sunday in bit 6.
 */
package com.calrovia.android.ble.device.medicalkit.model.enums;

import java.util.List;

public enum  Day {

    MONDAY,

    TUESDAY,

    WEDNESDAY,

    THURSDAY,

    FRIDAY,

    SATURDAY,

    SUNDAY;

    public static byte dayByte(List<Day> days) {
        if (days == null || days.isEmpty()) {
            return 0;
        }
        byte b = 0;
        // Repeated days are harmless because OR-ing a set bit again changes nothing. MONDAY and
        // FRIDAY give 0x01 | 0x10 = 0x11, and bit 7 is never set.
        for (Day d: days) {
            switch (d) {
                case MONDAY:
                    b |= 1<<0;
                    break;
                case TUESDAY:
                    b |= 1<<1;
                    break;
                case WEDNESDAY:
                    b |= 1<<2;
                    break;
                case THURSDAY:
                    b |= 1<<3;
                    break;
                case FRIDAY:
                    b |= 1<<4;
                    break;
                case SATURDAY:
                    b |= 1<<5;
                    break;
                case SUNDAY:
                    b |= 1<<6;
                    break;
            }
        }
        return b;
    }
}
