/*
 * Encodes the temperature display settings (unit, compensation switch and display switch) as one
 * packed four-byte int for the temperature display switch command. defaultValue sets no field, so
 * unit stays null until setUnit is called, and createBuffer needs it set.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.model.enums.TemperatureUnit;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class TemperatureDisplaySwitch extends AbstractConfig {

    TemperatureUnit unit;
    boolean         compensationEnable;
    boolean         enable;

    @Override
    public ByteBuffer createBuffer() {
        // room for the int written below
        ByteBuffer buffer = ByteBuffer.allocate(4);
        // Bit 0 is the display switch, bit 1 the compensation switch, and bits 2 and up hold the
        // unit's ordinal, so reordering the TemperatureUnit constants changes what is sent. Unit
        // ordinal 1 with both switches on gives 4 | 2 | 1 = 7, written as 00 00 00 07.
        buffer.putInt(
                unit.ordinal() << 2        // 体温单位
                        | (compensationEnable ? 1 : 0) << 1                // 温度补偿开关，1bit
                        | (enable ? 1 : 0)
        );

        return buffer;
    }

    public List<? extends AbstractConfig> defaultValue() {
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.TEMPERATURE_DISPLAY_SWITCH;
    }

    public TemperatureUnit getUnit() {
        return unit;
    }

    public boolean isCompensationEnable() {
        return compensationEnable;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setUnit(TemperatureUnit unit) {
        this.unit = unit;
    }

    public void setCompensationEnable(boolean compensationEnable) {
        this.compensationEnable = compensationEnable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
