/*
 * Requests one category of recorded data from the device under REQUEST_DATA, with the category
 * chosen through the nested Type codes. It offers no default instances and returns null for them
 * rather than an empty list.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.command.CommandType;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SynchronizeData extends AbstractConfig {

    private Type type;

    @Override
    public ByteBuffer createBuffer() {
        // Five bytes in ByteBuffer's default big-endian order: the category code, then four zero
        // bytes. Codes from 0x81 up keep their bit pattern in the byte cast. A null type throws
        // NullPointerException.
        return ByteBuffer.allocate(5).put((byte) type.getValue()).putInt(0);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public Command getCommand() {
        return CommandType.REQUEST_DATA;
    }

    public enum Type {
        NORMAL_HEART_RATE(0x01),
        SLEEP_ANALYSIS_RESULT(0x02),
        SPORT_PACE(0x03),
        SPORT_HEART_RATE(0x04),
        SPORT_CALORIES(0x05),
        REST_HEART_RATE(0x06),
        STEP_DETAIL(0x07),
        TODAY_STEP_DETAIL(0x08),
        TODAY_HEART_RATE_DETAIL(0x09),
        LAST_CHARGE(0x0a),
        CURRENT_LIGHT(0x0b),
        DIAL_DATA(0x0c),
        SPORT_PITCH(0x0d),
        SPORT_PACE_IMPERIAL(0x0e),
        HEART_RATE_RANGE(0x0f),
        HOURLY_DATA(0x81),
        DAILY_DATA(0x82),
        SPORT_REPORT(0x83),
        BLOOD_OXYGEN_SINGLE(0x84),
        MEDITATION_REPORT(0x85),
        SLEEP_QUALITY_REPORT(0x86),
        TODAY_BLOOD_OXYGEN_REPORT(0x87),
        HEART_RATE_STATE_REPORT(0x88),
        BLOOD_OXYGEN(0x89),
        SLEEP_BREATH_QUALITY(0x8a),
        PRESSURE_REPORT(0x8b),
        SINGLE_HEART_RATE_REPORT(0x8c),
        DAILY_REPORT_EXTRA(0x8d),
        ALL_DATA(0xfe);

        private int value;

        Type(int value) {
            this.value = value;
        }

        /**
         * Overloads the generated valueOf(String) to look up a constant by its code with a linear
         * scan; an unknown code such as 0x10 returns null instead of throwing.
         */
        public static Type valueOf(int value) {
            for (Type type : Type.values())
                if (type.value == value)
                    return type;

            return null;
        }

        public int getValue() {
            return value;
        }
    }

}
