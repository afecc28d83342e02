/*
 * Decodes a sports pace frame into its sport mode, sub mode, start time, scaled offset and a list
 * of signed 16-bit speed samples.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Pace extends AbstractMeasureData {

    private SportMode sportMode;
    private int subMode;
    private int utcOffset;
    /**
     * 保留
     */
    private int reside;
    /**
     * Replaced by a new list on each decode and null until the first one.
     */
    private List<Short> speeds;

    @Override
    public void decode(byte[] datas) {

        ByteBuffer buffer = ByteBuffer.wrap(datas).order(ByteOrder.BIG_ENDIAN);
        // After skipping bytes 0-2: mode at 3, sub mode at 4, utc at 5-8, offset at 9, reserved
        // short at 10-11, count at 12-13, then two bytes per speed from 14, so a count of 3 ends
        // at byte 19.
        buffer.position(3);
        sportMode = SportMode.fromType(UnsignedBytes.toInt(buffer.get()));
        subMode = UnsignedBytes.toInt(buffer.get());
        utc = buffer.getInt();
        // Raw offset units are multiplied by 5, so 4 becomes 20.
        utcOffset = UnsignedBytes.toInt(buffer.get()) * 5;
        reside = buffer.getShort();
        short length = buffer.getShort();
        speeds = new ArrayList<>();
        // Each sample is a big-endian signed short, so raw 0xFFFF stores -1.
        Observable.range(0, length).subscribe(i-> speeds.add(buffer.getShort()));
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{
                BandCommand.SPORTS_PACE_DATA});
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public int getSubMode() {
        return subMode;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public int getReside() {
        return reside;
    }

    public List<Short> getSpeeds() {
        return speeds;
    }

    @Override
    public String toString() {
        return "Pace(sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", utcOffset=" + this.getUtcOffset() + ", reside=" + this.getReside() + ", speeds=" + this.getSpeeds() + ")";
    }
}
