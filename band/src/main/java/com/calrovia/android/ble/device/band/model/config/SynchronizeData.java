/*
 * Builds the REQUEST_DATA payload that names which data set the band should send, chosen through
 * the nested Type codes. The caller sets a Type and then calls createBuffer. The enum also maps a
 * raw code back to its constant.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class SynchronizeData extends AbstractConfig {

    private Type type;

    @Override
    public ByteBuffer createBuffer() {
        // The payload is five bytes: the type code, then four zero bytes. Codes above 0x7f, such
        // as 0x81, keep their bit pattern but read as negative bytes in Java. A null type throws
        // NullPointerException.
        return ByteBuffer.allocate(5).put((byte) type.getValue()).putInt(0);
    }

    public List<? extends AbstractConfig> defaultValue() {
        // Returns null rather than a list, so callers must handle a missing default.
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.REQUEST_DATA;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Codes run from 0x01 to 0x0f and from 0x81 to 0x8d, plus 0xfe for all data. Each code must
     * stay unique for valueOf(int) to resolve it.
     */
    public enum Type {

        // 0x01常规心率
        NORMAL_HEART_RATE(0x01),
        // 0x02睡眠数据
        SLEEP_ANALYSIS_RESULT(0x02),
        // 0x03运动配速
        SPORT_PACE(0x03),
        // 0x04运动心率
        SPORT_HEART_RATE(0x04),
        // 0x05运动卡路里
        SPORT_CALORIES(0x05),
        // 0x06静息心率
        REST_HEART_RATE(0x06),
        // 0x07常规步速详情
        STEP_DETAIL(0x07),
        // 0x08当天步速详情
        TODAY_STEP_DETAIL(0x08),
        // 0x09当天心率详情
        TODAY_HEART_RATE_DETAIL(0x09),
        // 0x0a最后一次充电数据
        LAST_CHARGE(0x0a),
        // 0x0b当前光照数据
        CURRENT_LIGHT(0x0b),
        // 0x0c主题盘信息
        DIAL_DATA(0x0c),
        // 0x0d运动踏频
        SPORT_PITCH(0x0d),
        // 0x0e英制运动配速
        SPORT_PACE_IMPERIAL(0x0e),
        // 0x0f心率区间
        HEART_RATE_RANGE(0x0f),
        // 0x81常规逐时数据
        HOURLY_DATA(0x81),
        // 0x82常规逐天数据
        DAILY_DATA(0x82),
        // 0x83运动报告数据
        SPORT_REPORT(0x83),
        // 0x84血氧单次检测功能
        BLOOD_OXYGEN_SINGLE(0x84),
        // 0x85冥想报告
        MEDITATION_REPORT(0x85),
        // 0x86睡眠质量报告
        SLEEP_QUALITY_REPORT(0x86),
        TODAY_BLOOD_OXYGEN_REPORT(0x87),
        // 0x88心率状况报告
        HEART_RATE_STATE_REPORT(0x88),
        // 0x89血氧数据
        BLOOD_OXYGEN(0x89),
        // 0x8a睡眠呼吸质控
        SLEEP_BREATH_QUALITY(0x8a),
        // 0x8b压力报告
        PRESSURE_REPORT(0x8b),
        // 0x8c单次心率检测数据
        SINGLE_HEART_RATE_REPORT(0x8c),
        // 0x8d常规逐天数据扩充
        DAILY_REPORT_EXTRA(0x8d),

        // 0xfe全部数据
        ALL_DATA(0xfe),;

        private int value;

        private Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Scans all constants in order. An unknown code such as 0x10 returns null instead of
         * throwing, unlike the name-based valueOf.
         */
        public static Type valueOf(int value) {
            for (Type type : values()) {
                if (type.value == value) {
                    return type;
                }
            }

            return null;
        }
    }

}
