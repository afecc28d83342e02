/*
 * Serialises one alarm slot into a 12-byte payload sent with the alarm-clock command; alarms have
 * no defaults, so defaultValue gives an empty list.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.application.model.enums.Day;
import com.calrovia.android.ble.core.application.model.enums.VibrationMode;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.DataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * 闹钟
 */
@DataType(1)
@Getter
@Setter
@EqualsAndHashCode(of = "index")
public class Clock extends AbstractConfig {
    private boolean enable;
    /**
     * The only basis of equals and hashCode, so alarms in the same slot compare equal regardless
     * of time or days.
     */
    private short   index;
    private short   hour;
    private short   min;
    private List<Day> repeatDays;
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    private short         vibrationDuration;
    private short         vibrationLevel;
    private short         vibrationLevel1;

    @Override
    public ByteBuffer createBuffer() {
        // Two constant 1 bytes come first, then index, enable, hour and minute, the repeat-day
        // encoding from Day.dayByte, and the four vibration values; shorts are cut to their low
        // byte, so hour 23 stays 23 but 300 would become 44.
        return ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
                .put((byte)1)
                .put((byte)1)
                .put((byte)index)
                .put((byte) (enable ? 1 : 0))
                .put((byte) hour)
                .put((byte) min)
                .put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte)vibrationLevel)
                .put((byte)vibrationLevel1);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // No alarm is created by default.
        return Collections.emptyList();
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_ALARM_CLOCK_TO_PEDOMETER;
    }
}
