/*
 * Encodes a sedentary reminder slot into a fixed 15-byte payload sent with
 * PUSH_SEDENTARY_TO_PEDOMETER. Lombok generates the accessors, and equality looks only at index,
 * so reminders are told apart by their slot number. Each short field is written as a single byte.
 * The repeat days go through Day.dayByte, and the vibration settings come after them.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.Day;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * 久坐提醒
 */
@Getter
@Setter
@EqualsAndHashCode(of = "index")
public class LongSit extends AbstractConfig {

    /** 开关 */
    private boolean enable;

    /** 位置 */
    private short index;

    /** 开始时间(时) */
    private short startHour;

    /** 开始时间(分) */
    private short startMins;

    /** 结束时间(时) */
    private short endHour;

    /** 结束时间(分) */
    private short endMins;

    /** 计时时长(分) */
    private short duration;

    /** 重复哪天 */
    private List<Day> repeatDays;

    /** 振动模式 */
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;

    /** 持续时长 */
    private short vibrationDuration;

    /** 震动强度 */
    private short vibrationLevel;

    /** 震动强度 */
    private short vibrationLevel1;


    /**
     * Every instance reports the same command, whatever its index.
     */
    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_SEDENTARY_TO_PEDOMETER;
    }

    @Override
    public ByteBuffer createBuffer() {
        // The layout is three constant 0x01 bytes, the index, the enable flag (0x01 on, 0x00 off),
        // four time bytes, the duration, the repeat days, then four vibration bytes. That is 14
        // bytes plus the Day.dayByte output, so the 15-byte total fits only when that output is
        // one byte. Each (byte) cast keeps the low 8 bits, so a duration of 300 is sent as 44.
        return ByteBuffer.allocate(15)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte)(0x01))
                .put((byte)(0x01))
                .put((byte)(0x01))
                .put((byte)index)
                .put((byte)(enable ? 0x01: 0x00))
                .put((byte)startHour)
                .put((byte)startMins)
                .put((byte)endHour)
                .put((byte)endMins)
                .put((byte)duration)
                .put(Day.dayByte(repeatDays))
                .put((byte)vibrationMode.getValue())
                .put((byte)vibrationDuration)
                .put((byte)vibrationLevel)
                .put((byte)vibrationLevel1);
    }

    /**
     * Returns no defaults, so a caller gets an empty list rather than a preset reminder.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }
}
