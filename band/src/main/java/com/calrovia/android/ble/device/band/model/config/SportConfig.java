/*
 * Serializes a sport pace and distance into the payload for the PUSH_SPORTS_INFO command. Callers
 * set both fields and then call createBuffer.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

public class SportConfig extends AbstractConfig {

    private short pace;

    private int distance;

    @Override
    public ByteBuffer createBuffer() {
        // The payload is exactly 10 big-endian bytes: four zero bytes, the pace as two bytes, then
        // the distance as four. Pace 300 and distance 5000 give 00 00 00 00 01 2C 00 00 13 88. The
        // position is left at the end and the buffer is not flipped.
        return ByteBuffer.allocate(10).order(ByteOrder.BIG_ENDIAN)
                .putInt(0)
                .putShort(pace)
                .putInt(distance);
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_SPORTS_INFO;
    }

    /**
     * Returns an empty list, so no default sport info is produced.
     */
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SportConfig config = (SportConfig) o;

        // Only the command is compared, so any two SportConfig instances are equal whatever their
        // pace and distance.
        return getCommand() != null ? getCommand().equals(config.getCommand()) : config.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    public short getPace() {
        return pace;
    }

    public int getDistance() {
        return distance;
    }

    public void setPace(short pace) {
        this.pace = pace;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
