/*
 * Decodes a pitch frame with the same header layout as the pace frame: sport mode, sub mode, utc,
 * scaled offset, reserved short and a counted list of signed 16-bit samples. Setters let callers
 * build or adjust an instance without a frame.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Pitch extends AbstractMeasureData {

    private SportMode sportMode;
    private int subMode;
    private int utcOffset;

    /**
     * 保留
     */
    private int reside;
    /**
     * A fresh list is made on each decode, so values from an earlier frame are dropped; null
     * before the first decode.
     */
    private List<Short> pitches;

    @Override
    public void decode(byte[] data) {

        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Bytes 0-2 are skipped; utc sits at 5-8, the offset byte at 9, the reserved short at
        // 10-11 and the sample count at 12-13.
        buffer.position(3);
        sportMode = SportMode.fromType(UnsignedBytes.toInt(buffer.get()));
        // subMode is read as an unsigned byte, so raw 0x80 and above stay positive, with 0xFF
        // giving 255.
        subMode = UnsignedBytes.toInt(buffer.get());
        utc = buffer.getInt();
        // A raw offset of 6 becomes 30 after scaling by 5.
        utcOffset = UnsignedBytes.toInt(buffer.get()) * 5;
        reside = buffer.getShort();
        // The count is a signed short and zero leaves the list empty; each sample takes two bytes,
        // so 4 samples span bytes 14 to 21.
        short length = buffer.getShort();
        pitches = new ArrayList<>();
        Observable.range(0, length).subscribe(i-> pitches.add(buffer.getShort()));
    }

    public List<MeasureCommand> getCommand() {

        return Collections.singletonList(BandCommand.PITCH_DATA);
    }

    public SportMode getSportMode() {
        return this.sportMode;
    }

    public int getSubMode() {
        return this.subMode;
    }

    public int getUtcOffset() {
        return this.utcOffset;
    }

    public int getReside() {
        return this.reside;
    }

    public List<Short> getPitches() {
        return this.pitches;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setPitches(List<Short> pitches) {
        this.pitches = pitches;
    }

    @Override
    public String toString() {
        return "Pitch(sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", utcOffset=" + this.getUtcOffset() + ", reside=" + this.getReside() + ", pitches=" + this.getPitches() + ")";
    }
}
