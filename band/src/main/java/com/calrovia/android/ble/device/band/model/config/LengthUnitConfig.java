/*
 * Sends the metric or imperial unit choice as one byte, the unit's command value, and fromCommand
 * maps a received value back to a UnitType. Equality uses only the constant command, so every
 * instance equals every other.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LengthUnitConfig extends AbstractConfig {

    private UnitType unitType;


    @Override
    public ByteBuffer createBuffer() {

        // Reads the enum's private field directly, which is allowed because UnitType is nested
        // here. A null unitType throws.
        return ByteBuffer.allocate(1)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) unitType.command);
    }

    public List<? extends AbstractConfig> defaultValue() {
        // Defaults this instance to metric and returns it in a new list.
        unitType = UnitType.M;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_UNIT;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o != null && getClass() == o.getClass()) {
            LengthUnitConfig config = (LengthUnitConfig) o;
            return getCommand() != null ? getCommand().equals(config.getCommand())
                    : config.getCommand() == null;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }


    /**
     * 设置公英制单位
     *
     *  M       0x00   公制(m)
     *  INCH    0x01   英制(inch)
     */
    public enum UnitType {
        /**
         * Values 0 and 1 are what the band receives, and fromCommand relies on them being
         * distinct.
         */
        M(0),
        INCH(1);

        private int command;

        private UnitType(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }


        /**
         * Scans the two constants in order. Any unmatched value, such as 5 or -1, falls back to M
         * instead of returning null or throwing.
         */
        public static UnitType fromCommand(int command) {
            for (UnitType type : values()) {
                if (type.getCommand() == command) {
                    return type;
                }
            }
            return M;
        }
    }
}
