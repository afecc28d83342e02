/*
 * Holds an ordered list of sport modes, each paired with an on/off flag, and turns it into the
 * payload of the auto-recognition push command. defaultValue fills the list with three enabled
 * modes, createBuffer writes it out, and equals and hashCode look only at the fixed command.
 */
package com.calrovia.android.ble.device.band.model.config;

import android.util.Pair;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 运动自动识别设置
 */
@DataType
public class AutoRecognitionSport extends AbstractConfig {

    /**
     * Each pair holds the on/off flag as its first value and the sport mode as its second; the
     * list order is the order written to the buffer.
     */
    List<Pair<Boolean, SportMode>> sportModes;

    @Override
    public ByteBuffer createBuffer() {
        // The buffer takes two bytes per entry, so the three defaults give 6 bytes and an empty
        // list gives a zero-length buffer.
        ByteBuffer buffer = ByteBuffer.allocate(sportModes.size() * 2).order(ByteOrder.BIG_ENDIAN);
        // Each entry is written as the mode's type code cast to one byte, then 1 for enabled or 0
        // for disabled.
        Stream.of(sportModes).forEach(sportMode -> buffer.put((byte) sportMode.second.getType()).put((byte) (sportMode.first ? 1 : 0)));
        return buffer;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_AUTO_RECOGNITION;
    }

    /**
     * Overwrites this instance's list instead of building a new object, and returns a one-element
     * list holding this instance.
     */
    public List<? extends AbstractConfig> defaultValue() {
        sportModes = ArrayListUtil.newArrayList(
                new Pair<>(true, SportMode.RUNNING),
                new Pair<>(true, SportMode.NEW_RUNNING),
                new Pair<>(true, SportMode.HEALTH_WALKING)
        );
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AutoRecognitionSport that = (AutoRecognitionSport) o;
        // getCommand returns the same constant for every instance, so any two AutoRecognitionSport
        // objects compare equal whatever their sport modes.
        return getCommand() != null ? getCommand().equals(that.getCommand()) : that.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return (getCommand() != null ? getCommand().hashCode() : 0);
    }

    public List<Pair<Boolean, SportMode>> getSportModes() {
        return sportModes;
    }

    public void setSportModes(List<Pair<Boolean, SportMode>> sportModes) {

        this.sportModes = sportModes;
    }


}
