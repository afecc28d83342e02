/*
 * Folds a night's Sleep records into awake, light and deep minutes plus a list of light and deep
 * segments. merge sorts the given list in place by utc and walks it once, with getUpTime as the
 * cursor: each record closes the span since the previous record, counted under the previous
 * record's level. Afterwards sleepTime is the first record's time and getUpTime the last's;
 * minutes add to the fields rather than replace them.
 */
package com.calrovia.android.ble.device.cavosmart.model;

import android.annotation.SuppressLint;

import com.annimon.stream.Stream;
import com.annimon.stream.function.Consumer;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.Mergeable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class SleepAnalysisResult extends AbstractMeasureData implements Mergeable<Sleep> {

    private int sleepTime;

    private int getUpTime;

    private int awakeDuration;

    private int lightDuration;

    private int deepDuration;

    /**
     * Filled by merge with one entry per span at a non-zero level, in time order.
     */
    private List<SleepStatus> sleepStatuses = new ArrayList<>();


    @SuppressLint("CheckResult")
    @Override
    public void decode(byte[] bytes) {

    }

    /**
     * No device command; this result is built by merge, not decoded.
     */
    public List<MeasureCommand> getCommand() {
        return Collections.emptyList();
    }

    @Override
    public SleepAnalysisResult merge(List<Sleep> list) {

        Collections.sort(list, (sleep, sleep2) -> sleep.getUtc() - sleep2.getUtc());

        // A one-element array lets the anonymous Consumer update the level, which a local variable
        // could not.
        final int[] currentSleepStatus = {0};

        Stream
                .of(list)
                .forEach(new Consumer<Sleep>() {
                    @Override
                    public void accept(Sleep sleep) {

                        // sleepTime is 0 before the first record, so the first span is 0 minutes
                        // long.
                        if (sleepTime == 0) {
                            sleepTime = sleep.getUtc();
                            getUpTime = sleep.getUtc();
                        }

                        // the elapsed minutes count towards the previous status
                        if (currentSleepStatus[0] == 1) {
                            // Level 1 counts as light, 2 as deep, and 0 or any other value as
                            // awake; minutes are truncated. Records at 0 s level 1, 600 s level 2
                            // and 1500 s level 0 give 10 light and 15 deep minutes.
                            lightDuration += (sleep.getUtc() - getUpTime) / 60;
                        } else if (currentSleepStatus[0] == 2) {
                            deepDuration += (sleep.getUtc() - getUpTime) / 60;
                        } else {
                            awakeDuration += (sleep.getUtc() - getUpTime) / 60;
                        }

                        // A segment is recorded only when the previous level was non-zero. Its
                        // depth is the level it was counted at.
                        if (currentSleepStatus[0] != 0) {

                            SleepStatus sleepStatus = new SleepStatus();

                            sleepStatus.startTime = getUpTime;

                            sleepStatus.endTime = sleep.getUtc();

                            sleepStatus.depth = currentSleepStatus[0];

                            sleepStatus.duration = (sleep.getUtc() - getUpTime) / 60;

                            sleepStatuses.add(sleepStatus);
                        }

                        // The last record's level opens a span that is never closed, so it adds no
                        // minutes.
                        currentSleepStatus[0] = sleep.getLevel();

                        getUpTime = sleep.getUtc();
                    }


                });


        return this;
    }

    @Getter
    public static class SleepStatus {
        private int startTime;

        private int endTime;

        private int depth;

        private int duration;
    }
}
