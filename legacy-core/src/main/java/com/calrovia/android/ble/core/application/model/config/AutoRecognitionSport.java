/*
 * Builds the payload that tells the device which sport modes to recognise automatically, two bytes
 * per mode: the mode's type code, then 1 if enabled or 0 if not.
 */
package com.calrovia.android.ble.core.application.model.config;

import android.util.Pair;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.model.enums.SportMode;
import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.DataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 智能运动识别功能
 */
@DataType
public class AutoRecognitionSport extends AbstractConfig {

    /**
     * Null until defaultValue or setSportModes runs, and createBuffer needs it set.
     */
    List<Pair<Boolean,SportMode>> sportModes;

    @Override
    public ByteBuffer createBuffer() {
        // The three default entries give a 6-byte buffer, which is returned with its position at
        // the end.
        final ByteBuffer buffer = ByteBuffer.allocate(sportModes.size() * 2).order(ByteOrder.BIG_ENDIAN);

        Stream.of(sportModes).forEach(p->{
            buffer.put((byte) p.second.getType());
            buffer.put((byte) (p.first ? 1:0));
        });
        return buffer;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_AUTO_RECOGNITION;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {

        // Fills this instance with running, new running and health walking, all enabled, and
        // returns it as the only list entry.
        sportModes = ListUtils.newArrayList(new Pair<>(true,SportMode.RUNNING),
                                  new Pair<>(true,SportMode.NEW_RUNNING),
                                  new Pair<>(true,SportMode.HEALTH_WALKING)
        );
        return ListUtils.newArrayList(this);
    }

    public List<Pair<Boolean, SportMode>> getSportModes() {
        return sportModes;
    }

    public void setSportModes(List<Pair<Boolean, SportMode>> sportModes) {
        this.sportModes = sportModes;
    }
}
