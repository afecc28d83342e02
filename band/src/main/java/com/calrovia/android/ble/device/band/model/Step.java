/*
 * Decodes a big-endian step record: a start time, a frequency byte and a counted list of four-byte
 * step values, bound to both STEP_HISTORY and STEP_TODAY.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Step extends AbstractMeasureData {
    /**
     * Hides the utc field that SportReport inherits from AbstractMeasureData; decode and getUtc
     * here use this private one.
     */
    private int utc;
    private int frequency;

    List<Integer> steps = new ArrayList<>();

    @Override
    public void decode(byte[] bodyBytes) {
        ByteBuffer body = ByteBuffer.wrap(bodyBytes).order(ByteOrder.BIG_ENDIAN);
        body.position(3);
        utc = body.getInt();
        frequency = UnsignedBytes.toInt(body.get());
        // Offsets 8 to 11 are skipped, so the count sits at offset 12 and values start at 14: a
        // count of 3 reads offsets 14 to 25.
        body.getShort();
        body.getShort();
        // The count is a signed short, so a negative value adds no steps. decode appends, so a
        // reused instance accumulates values.
        int size = body.getShort();
        for (int i = 0; i < size; i++) {
            steps.add(body.getInt());
        }
    }

    public List<MeasureCommand> getCommand() {
        return Arrays.asList(BandCommand.STEP_HISTORY, BandCommand.STEP_TODAY);
    }

    public int getUtc() {
        return utc;
    }

    public int getFrequency() {
        return frequency;
    }

    public List<Integer> getSteps() {
        return steps;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public void setSteps(List<Integer> steps) {
        this.steps = steps;
    }

    @Override
    public String toString() {
        return "Step(utc=" + this.getUtc() + ", frequency=" + this.getFrequency() + ", steps=" + this.getSteps() + ")";
    }
}
