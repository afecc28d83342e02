/*
 * Base for settings sent as a list of type-length-value entries under TLV_SETTINGS. Subclasses
 * supply value bytes through getValue and either override getType or rely on the type field.
 * createBuffer writes a count byte followed by one entry per setting: when batchTlvConfigs is
 * non-empty each listed config adds its own type code, length and value, otherwise this object is
 * sent alone as a one-entry list.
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
public class TLVConfig extends AbstractConfig {

    private int settingCount;

    private Type type;

    /**
     * Listed entries contribute only their getType and getValue; their own batch lists are
     * ignored.
     */
    private List<TLVConfig> batchTlvConfigs;

    @Override
    public ByteBuffer createBuffer() {
        if (batchTlvConfigs != null && batchTlvConfigs.size() > 0) {
            int totalSize = 0;
            for (TLVConfig batchTlvConfig : batchTlvConfigs) {
                // getValue is called once here for sizing and again when writing, so it must
                // return the same length both times or the buffer under- or overflows.
                byte[] value = batchTlvConfig.getValue();
                totalSize += value.length;
            }
            // One count byte plus a code byte and a length byte per entry; two switch entries of
            // one byte each need 1 + 4 + 2 = 7 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(1 + batchTlvConfigs.size() * 2 + totalSize);
            buffer.put((byte) batchTlvConfigs.size());
            for (TLVConfig batchTlvConfig : batchTlvConfigs) {
                byte[] value = batchTlvConfig.getValue();
                // Count, code and length are each cut to one byte, so more than 255 entries or
                // value bytes would wrap.
                buffer.put((byte) (batchTlvConfig.getType()).getCode())
                        .put((byte) value.length)
                        .put(value);
            }
            return buffer;
        } else {
            byte[] value = getValue();
            ByteBuffer buffer = ByteBuffer.allocate(1 + 2 + value.length);
            buffer.put((byte) 1)
                    .put((byte) getType().code)
                    .put((byte) value.length)
                    .put(value);
            return buffer;
        }
    }

    @Override
    public Command getCommand() {
        return CommandType.TLV_SETTINGS;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    protected byte[] getValue() {
        return new byte[0];
    }

    public enum Type {
        DIAL_PLATE_DISPLAY(0x0a, DialPlateDisplayContent.class),
        LIGHT_SLEEP_AWAKE_SWITCH(0x0c, LightSleepAwake.class),
        BLOOD_OXYGEN_SWITCH(0x20, SwitchBasedTLVConfig.class),
        MUSIC_SWITCH(0x22, SwitchBasedTLVConfig.class),
        DRINK_SWITCH(0x23, SwitchBasedTLVConfig.class),
        MEDIATION_SWITCH(0x24, SwitchBasedTLVConfig.class),
        HR_SWITCH(0x25, SwitchBasedTLVConfig.class),
        TARGET_REMINDER_SWITCH(0x26, SwitchBasedTLVConfig.class),
        SLEEP_BREATH_SWITCH(0x27, SwitchBasedTLVConfig.class),
        WOMEN_HEALTH_SWITCH(0x28, WomenHealth.class),
        MENSTRUATION_SWITCH(0x29, WomenHealth.Menstruation.class),
        OVULATION_SWITCH(0x2a, WomenHealth.Ovulation.class),
        SPORT_TIME_TARGET(0x2c, StandUpTime.class),
        STAND_UP_TIME_TARGET(0x2d, StandUpTime.class),
        FIND_MOBILE_SWITCH(0x32, SwitchBasedTLVConfig.class),
        SLEEP_PLAN(0x34, SleepPlan.class)
        ;

        private int code;
        private Class serializerClazz;

        Type(int code, Class serializerClazz) {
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
