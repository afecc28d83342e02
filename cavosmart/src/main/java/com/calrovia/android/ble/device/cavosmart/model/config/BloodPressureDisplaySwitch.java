/*
 * Holds the on/off state of the blood pressure display and encodes it as a four-byte payload for
 * the blood pressure display switch command; defaultValue turns it on and returns this instance in
 * a list.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class BloodPressureDisplaySwitch extends AbstractConfig {

    private boolean enable;

    @Override
    public ByteBuffer createBuffer() {
        // room for the int written below
        ByteBuffer buffer = ByteBuffer.allocate(4);

        // Only bit 31 carries the flag. Enabled gives 0x80000000, written in ByteBuffer's default
        // big-endian order as 80 00 00 00; disabled gives four zero bytes.
        buffer.putInt(
                (enable ? 1 : 0) << 31
        );

        return buffer;
    }

    public List<? extends AbstractConfig> defaultValue() {
        this.enable = true;
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.BLOOD_PRESSURE_DISPLAY_SWITCH;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

}
