/*
 * Builds the SPORT_CONTROL payload that carries a sport mode and a start flag. The sportMode must
 * be set before createBuffer is called.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class SportControl extends AbstractConfig {

    private SportMode sportMode;

    private boolean start;

    @Override
    public ByteBuffer createBuffer() {
        // Nine bytes are allocated but only six are written: four zero bytes, the mode's type as
        // one byte, then the flag byte. The flag is 0x00 when start is true and 0x01 when it is
        // false. The last three bytes stay zero. A null sportMode throws NullPointerException
        // here.
        return ByteBuffer.allocate(9).order(ByteOrder.BIG_ENDIAN)
                .putInt(0)
                .put((byte) sportMode.getType())
                .put((byte) (start ? 0x00 : 0x01));
    }

    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.SPORT_CONTROL;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SportControl control = (SportControl) o;

        // Equality rests on the command alone, so all SportControl instances compare equal.
        return getCommand() != null ? getCommand().equals(control.getCommand()) : control.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public boolean isStart() {
        return start;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setStart(boolean start) {
        this.start = start;
    }
}
