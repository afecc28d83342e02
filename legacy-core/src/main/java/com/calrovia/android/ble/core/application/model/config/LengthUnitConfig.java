/*
 * Holds the length unit and sends its numeric code as one byte for PUSH_UNIT. The Lombok
 * annotation bases equals and hashCode on unitType alone.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.util.ListUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(of = {"unitType"})
public class LengthUnitConfig extends AbstractConfig {

    private UnitType unitType;

    @Override
    public ByteBuffer createBuffer() {
        // Reads the enum's private command field directly, which is allowed within the enclosing
        // class. unitType must not be null.
        return ByteBuffer.allocate(1)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) unitType.command);
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Resets this instance to metres and returns it, overwriting any unit set earlier.
        this.unitType = UnitType.M;
        return ListUtils.newArrayList(this);
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_UNIT;
    }

    public UnitType getUnitType() {
        return unitType;
    }

    public void setUnitType(UnitType unitType) {
        this.unitType = unitType;
    }

    public enum UnitType {
        M(0), INCH(1),
        ;

        private int command;

        UnitType(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }

        /**
         * Searches the values in order. An unknown code such as 5 falls back to M rather than
         * failing.
         */
        public static UnitType fromCommand(int i) {
            for (UnitType type : values()) {
                if (type.getCommand() == i) {
                    return type;
                }
            }
            return M;
        }
    }
}
