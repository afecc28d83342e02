/*
 * Decodes a big-endian sport-summary packet. It holds a count of pause intervals, that many
 * start/end pairs, then running time, steps, calories, and the maximum and average of heart rate
 * and of frequency. Because the layout has a variable length, every fixed field's offset depends
 * on the count read first. A packet is 17 + 8 × count bytes long, so two intervals give 33 bytes;
 * a shorter buffer makes the reads throw BufferUnderflowException.
 */
package com.calrovia.android.ble.core.application.model;

import com.google.common.primitives.Ints;
import com.google.common.primitives.UnsignedBytes;
import com.calrovia.android.ble.core.application.model.enums.SportState;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.d;
import com.calrovia.android.ble.core.serializer.e;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@e(d.RUNNING_STATUS_DATA)
public class RunningStatus extends AbstractMeasureData {

    private int start;
    private int end;
    private int suspendTimes;
    private List<SportState> states;
    private int step;
    private int calories;
    private int avgHr;
    private int maxHr;
    private int avgFreq;
    private int maxFreq;
    private int runningTime;

    @Override
    public void decode(byte[] raw) {
        ByteBuffer buff = ByteBuffer.wrap(raw)
                .order(ByteOrder.BIG_ENDIAN);
        // Offset 3 holds the interval count as an unsigned byte from 0 to 255. A count of 0 adds
        // no states, and the fixed fields then start at offset 4.
        buff.position(3);
        suspendTimes = UnsignedBytes.toInt(buff.get());
        states = new ArrayList<>();
        // The range emits without a scheduler, so states is filled on this thread before the reads
        // below continue from the same buffer position.
        Observable.range(0, suspendTimes)
                .subscribe(t -> {
                    SportState state = new SportState();
                    state.setStart(buff.getInt());
                    state.setEnd(buff.getInt());
                    // The state alternates by index, 0 for even entries and 1 for odd ones, so it
                    // depends on the order of the pairs in the packet.
                    state.setState(t % 2);
                    states.add(state);
                });
        runningTime = buff.getShort();
        // Steps are a 3-byte unsigned value padded with a zero high byte, so bytes 01 02 03 give
        // 66051.
        step = Ints.fromBytes((byte) 0, buff.get(), buff.get(), buff.get());
        calories = buff.getInt();
        // For both heart rate and frequency the maximum comes before the average, and each is an
        // unsigned byte from 0 to 255.
        maxHr = UnsignedBytes.toInt(buff.get());
        avgHr = UnsignedBytes.toInt(buff.get());
        maxFreq = UnsignedBytes.toInt(buff.get());
        avgFreq = UnsignedBytes.toInt(buff.get());
    }

    public int getSuspendTimes() {
        return suspendTimes;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public List<SportState> getStates() {
        return states;
    }

    public int getRunningTime() {
        return runningTime;
    }

    public int getStep() {
        return step;
    }

    public int getCalories() {
        return calories;
    }

    public int getMaxHr() {
        return maxHr;
    }

    public int getAvgHr() {
        return avgHr;
    }

    public int getMaxFreq() {
        return maxFreq;
    }

    public int getAvgFreq() {
        return avgFreq;
    }


}
