/*
 * Decodes band sport summaries from three message kinds, choosing the layout by the command type
 * byte at offset 2. SPORT_REPORT_NEW uses one fixed layout, while SPORTS_STATUS_DATA and
 * RUNNING_STATUS_DATA share a variable layout. In that layout, the SportMode decides through its
 * has* checks and the flag from getFlag which optional fields are present. Each field is read from
 * the current ByteBuffer position, so the checks must run in wire order; an absent field keeps its
 * value, which is zero on a fresh instance.
 */
package com.calrovia.android.ble.device.band.model;

import android.annotation.SuppressLint;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.util.ByteCombiner;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;
import com.calrovia.android.ble.device.band.model.enums.SportState;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class SportReport extends AbstractMeasureData {
    private SportMode sportMode;
    private int subMode;
    private int suspendTimes;
    /**
     * Stays null unless the status layout runs with a mode whose hasStatus is true.
     */
    private List<SportState> states;
    private int sportTime;
    private int step;
    private int calories;
    private int maxHr, avgHr;
    private int maxStepFreq, avgStepFreq;
    private int maxSpeed, avgSpeed;
    private int distance;
    private int laps;
    private int targetState;

    private int targetType;

    private int targetValue;
    private int maxPitchHeartRate;

    private int maxSprintSpeed;

    /**
     * swolf, stroke and armPull are set only in the status layout, when the matching flag check
     * passes.
     */
    private int swolf;
    private int stroke;
    private int armPull;

    @SuppressLint("CheckResult")
    @Override
    public void decode(byte[] bodyBytes) {
        ByteBuffer body = ByteBuffer.wrap(bodyBytes).order(ByteOrder.BIG_ENDIAN);
        // Starts at offset 2 rather than 3 so that the command type byte can pick the layout.
        body.position(2);
        int commandType = UnsignedBytes.toInt(body.get());
        if (commandType == BandCommand.SPORT_REPORT_NEW.getCommandValue()) {
            sportMode = SportMode.fromType(UnsignedBytes.toInt(body.get()));
            subMode = UnsignedBytes.toInt(body.get());
            // utc is inherited from AbstractMeasureData; this layout reads it directly from
            // offsets 5 to 8.
            utc = body.getInt();

            //grpsNumberOrGroup
            body.getInt();
            // getShort is signed, so sportTime, calories, avgStepFreq and avgSpeed in this layout
            // range from -32768 to 32767.
            sportTime = body.getShort();
            step = body.getInt();
            distance = body.getInt();
            calories = body.getShort();

            // The average comes before the maximum here, the reverse of the status layout.
            avgHr = UnsignedBytes.toInt(body.get());
            maxHr = UnsignedBytes.toInt(body.get());

            avgStepFreq = body.getShort();

            // Offset 29 is skipped, which puts avgSpeed at offsets 30 and 31.
            body.get();

            //avgSpeed
            avgSpeed = body.getShort();

        } else {
            // The status layout relies on one of these two checks having set sportMode, and
            // getCommand lists no other command type that reaches this branch.
            if (commandType == BandCommand.SPORTS_STATUS_DATA.getCommandValue()) {
                sportMode = SportMode.fromType(UnsignedBytes.toInt(body.get()));
                subMode = UnsignedBytes.toInt(body.get());
                // Advances past the number of bytes SportMode.skip() gives for this mode without
                // reading them.
                body.position(body.position() + sportMode.skip());
            }
            // Running data carries no mode bytes, so the mode and submode are fixed and reading
            // continues at offset 3.
            if (commandType == BandCommand.RUNNING_STATUS_DATA.getCommandValue()) {
                sportMode = SportMode.RUNNING;
                subMode = 1;
            }
            // getFlag receives the buffer, so any bytes it reads move the position before
            // suspendTimes; its result gates the flag-dependent fields below.
            int flag = sportMode.getFlag(body);

            if (sportMode.hasStatus()) {
                suspendTimes = UnsignedBytes.toInt(body.get());
            }

            // Each pause is an 8-byte start/end pair read synchronously inside subscribe. utc
            // becomes the first pair's start; with zero pauses the list is empty and utc keeps its
            // earlier value.
            if (sportMode.hasStatus()) {
                states = new ArrayList<>();
                Observable.range(0, suspendTimes).subscribe(i -> {
                    SportState state = new SportState();
                    state.setStart(body.getInt());
                    state.setEnd(body.getInt());
                    states.add(state);
                });
                if (!states.isEmpty()) {
                    utc = states.get(0).getStart();
                }
            } else {
                // Modes without pauses carry the start time and an end time directly; the end time
                // is read only to advance the position.
                utc = body.getInt();
                // endTime
                body.getInt();
            }


            // In the status layout, the session time always follows the pause or time block and
            // comes before any mode-specific counters.
            sportTime = body.getShort();

            if (sportMode.hasLap()) {
                laps = body.getShort();
            }

            if (sportMode.hasStep()) {
                // The step count is three bytes combined by ByteCombiner with a zero leading byte;
                // 0x00FFFFFF is turned into -1 instead of being kept as a count.
                int temp = ByteCombiner.fromBytes((byte) 0, body.get(), body.get(), body.get());
                step = temp == 0x00FFFFFF ? -1 : temp;
            }

            // Four bytes here, unlike the two-byte calories in the SPORT_REPORT_NEW layout.
            calories = body.getInt();


            if (sportMode.hasHeartRates()) {
                maxHr = UnsignedBytes.toInt(body.get());
                avgHr = UnsignedBytes.toInt(body.get());
            }
            if (sportMode.hasSpeed()) {
                maxSpeed = body.getShort();
                avgSpeed = body.getShort();
            }
            // From here on, presence depends on flag as well as on the mode. The order of these
            // checks is the wire order, so moving one shifts every later field. For example, if
            // only distance and target apply, distance takes 4 bytes and target the next 7: a
            // state byte, a type short and a value int.
            if (sportMode.hasDistance(flag)) {
                distance = body.getInt();
            }
            if (sportMode.hasFrequency(flag)) {
                maxStepFreq = UnsignedBytes.toInt(body.get());
                avgStepFreq = UnsignedBytes.toInt(body.get());
            }
            if (sportMode.hasSwimStoke(flag)) {
                stroke = UnsignedBytes.toInt(body.get());
            }
            if (sportMode.hasSwimSwolf(flag)) {
                swolf = UnsignedBytes.toInt(body.get());
            }
            if (sportMode.hasArmPull(flag)) {
                armPull = body.getInt();
            }
            if (sportMode.hasMaxPitchHeartRate(flag)) {
                maxPitchHeartRate = UnsignedBytes.toInt(body.get());
            }
            if (sportMode.hasTarget(flag)) {
                targetState = UnsignedBytes.toInt(body.get());
                targetType = body.getShort();
                targetValue = body.getInt();
            }
            if (sportMode.hasMaxSprintSpeed(flag)) {
                maxSprintSpeed = body.getShort();
            }
        }
    }

    /**
     * Lists the three command types that decode tells apart by the byte at offset 2.
     */
    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(BandCommand.SPORTS_STATUS_DATA, BandCommand.RUNNING_STATUS_DATA, BandCommand.SPORT_REPORT_NEW);
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public int getSubMode() {
        return subMode;
    }

    public int getSuspendTimes() {
        return suspendTimes;
    }

    /**
     * Can return null, because states is created only by the status layout.
     */
    public List<SportState> getStates() {
        return states;
    }

    public int getSportTime() {
        return sportTime;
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

    public int getMaxStepFreq() {
        return maxStepFreq;
    }

    public int getAvgStepFreq() {
        return avgStepFreq;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    public int getAvgSpeed() {
        return avgSpeed;
    }

    public int getDistance() {
        return distance;
    }

    public int getLaps() {
        return laps;
    }

    public int getTargetState() {
        return targetState;
    }

    public int getTargetType() {
        return targetType;
    }

    public int getTargetValue() {
        return targetValue;
    }

    public int getMaxPitchHeartRate() {
        return maxPitchHeartRate;
    }

    public int getMaxSprintSpeed() {
        return maxSprintSpeed;
    }

    public int getSwolf() {
        return swolf;
    }

    public int getStroke() {
        return stroke;
    }

    public int getArmPull() {
        return armPull;
    }


    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setSuspendTimes(int suspendTimes) {
        this.suspendTimes = suspendTimes;
    }

    public void setStates(List<SportState> states) {
        this.states = states;
    }

    public void setSportTime(int sportTime) {
        this.sportTime = sportTime;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setMaxHr(int maxHr) {
        this.maxHr = maxHr;
    }

    public void setAvgHr(int avgHr) {
        this.avgHr = avgHr;
    }

    public void setMaxStepFreq(int maxStepFreq) {
        this.maxStepFreq = maxStepFreq;
    }

    public void setAvgStepFreq(int avgStepFreq) {
        this.avgStepFreq = avgStepFreq;
    }

    public void setMaxSpeed(int maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public void setAvgSpeed(int avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public void setTargetState(int targetState) {
        this.targetState = targetState;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }

    public void setMaxPitchHeartRate(int maxPitchHeartRate) {
        this.maxPitchHeartRate = maxPitchHeartRate;
    }

    public void setMaxSprintSpeed(int maxSprintSpeed) {
        this.maxSprintSpeed = maxSprintSpeed;
    }

    public void setSwolf(int swolf) {
        this.swolf = swolf;
    }

    public void setStroke(int stroke) {
        this.stroke = stroke;
    }

    public void setArmPull(int armPull) {
        this.armPull = armPull;
    }

    @Override
    public String toString() {
        return "SportReport(sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", suspendTimes=" + this.getSuspendTimes() + ", states=" + this.getStates() + ", sportTime=" + this.getSportTime() + ", step=" + this.getStep() + ", calories=" + this.getCalories() + ", maxHr=" + this.getMaxHr() + ", avgHr=" + this.getAvgHr() + ", maxStepFreq=" + this.getMaxStepFreq() + ", avgStepFreq=" + this.getAvgStepFreq() + ", maxSpeed=" + this.getMaxSpeed() + ", avgSpeed=" + this.getAvgSpeed() + ", distance=" + this.getDistance() + ", laps=" + this.getLaps() + ", targetState=" + this.getTargetState() + ", targetType=" + this.getTargetType() + ", targetValue=" + this.getTargetValue() + ", maxPitchHeartRate=" + this.getMaxPitchHeartRate() + ", maxSprintSpeed=" + this.getMaxSprintSpeed() + ", swolf=" + this.getSwolf() + ", stroke=" + this.getStroke() + ", armPull=" + this.getArmPull() + ")";
    }
}
