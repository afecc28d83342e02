/*
 * Encodes one or more device settings as a count-prefixed list of type, length and value records
 * for the TLV_SETTINGS command. Subclasses supply the value bytes through getValue and the code
 * through getType. A config either stands alone or carries a batch list whose entries are all
 * packed into one buffer.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class TLVConfig extends AbstractConfig {

    /**
     * Not read by createBuffer, which derives the count itself.
     */
    private int settingCount;

    private Type type;

    /**
     * When this list is non-empty, createBuffer ignores this instance's own type and value and
     * serializes only these entries.
     */
    private List<TLVConfig> batchTlvConfigs;

    @Override
    public ByteBuffer createBuffer() {

        // A null or empty list falls through to the single-record branch.
        if (batchTlvConfigs != null && batchTlvConfigs.size() > 0) {
            int length = 0;

            for (TLVConfig config : batchTlvConfigs) {
                length += config.getValue().length;
            }

            // The size is one count byte, plus a code byte and a length byte per entry, plus all
            // value bytes. Two one-byte switches give 1 + 4 + 2 = 7 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(1/*settingCount*/ + 2 * batchTlvConfigs.size()/*type and length per config*/ + length);
            buffer.put((byte) batchTlvConfigs.size());

            // getValue runs again for each entry here, so it must return the same bytes as in the
            // sizing loop. Otherwise the buffer either overflows or is left short. The count and
            // the lengths are cast to byte, so values above 255 wrap.
            for (TLVConfig config : batchTlvConfigs) {
                buffer
                        .put((byte) config.getType().getCode())
                        .put((byte) config.getValue().length)
                        .put(config.getValue());
            }

            return buffer;
        } else {

            byte[] value = this.getValue();
            // A lone record always has count 1. The base getValue is empty, so a plain TLVConfig
            // gives 01, its code, 00.
            ByteBuffer buffer = ByteBuffer.allocate(3 + value.length);
            buffer.put((byte) 1)
                    .put((byte) this.getType().code)
                    .put((byte) value.length)
                    .put(value);

            return buffer;
        }
    }

    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.TLV_SETTINGS;
    }

    protected byte[] getValue() {
        return new byte[0];
    }

    public int getSettingCount() {
        return settingCount;
    }

    public Type getType() {
        return type;
    }

    public List<TLVConfig> getBatchTlvConfigs() {
        return batchTlvConfigs;
    }

    public void setSettingCount(int settingCount) {
        this.settingCount = settingCount;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setBatchTlvConfigs(List<TLVConfig> batchTlvConfigs) {
        this.batchTlvConfigs = batchTlvConfigs;
    }

    /**
     * Pairs each setting code with the config class listed for it. Several codes share
     * SwitchBasedTLVConfig or StandUpTime.
     */
    public enum Type {

        // 表盘显示内容0x0a
        DIAL_PLATE_DISPLAY(0x0a, DialPlateDisplayContent.class),
        // 浅眠转醒开关 0x0c
        LIGHT_SLEEP_AWAKE_SWITCH(0x0c, LightSleepAwake.class),
        // 血氧一键测量开关0x20
        BLOOD_OXYGEN_SWITCH(0x20, SwitchBasedTLVConfig.class),
        // 联网听歌开关0x22
        MUSIC_SWITCH(0x22, SwitchBasedTLVConfig.class),
        // 喝水提醒开关0x23
        DRINK_SWITCH(0x23, SwitchBasedTLVConfig.class),
        // 冥想开关0x24
        MEDIATION_SWITCH(0x24, SwitchBasedTLVConfig.class),
        // 心率检查开关0x25
        HR_SWITCH(0x25, SwitchBasedTLVConfig.class),
        // 目标提醒开关 0x26
        TARGET_REMINDER_SWITCH(0x26, SwitchBasedTLVConfig.class),
        // 睡眠呼吸开关 0x27
        SLEEP_BREATH_SWITCH(0x27, SwitchBasedTLVConfig.class),
        // 女性健康开关 0x28
        WOMEN_HEALTH_SWITCH(0x28, WomenHealth.class),
        // 经期提醒开关 0x29
        MENSTRUATION_SWITCH(0x29, WomenHealth.Menstruation.class),
        // 排卵期开关 0x2a
        OVULATION_SWITCH(0x2a, WomenHealth.Ovulation.class),
        // 运动时长目标 0x2c
        SPORT_TIME_TARGET(0x2c, StandUpTime.class),
        // 起身时间目标0x2d
        STAND_UP_TIME_TARGET(0x2d, StandUpTime.class),
        // 查找手机开关 0x32
        FIND_MOBILE_SWITCH(0x32, SwitchBasedTLVConfig.class),
        // 推送健康睡眠计划0x34
        SLEEP_PLAN(0x34, SleepPlan.class),
        ;

        private int code;

        private Class serializerClazz;

        private Type(int code, Class serializerClazz) {
            this.code = code;
            this.serializerClazz = serializerClazz;
        }

        public Class getSerializerClazz() {
            return serializerClazz;
        }

        public int getCode() {
            return code;
        }
    }

}
