/*
 * Decodes a frame of meditation sessions into a list of start time and duration pairs, read as
 * fixed six-byte records after a signed 16-bit count at index 5.
 */
package com.calrovia.android.ble.device.band.model;

import android.annotation.SuppressLint;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Meditation extends AbstractMeasureData {

    public static class MeditationStatus {

        private int utc;
        private int duration;

        public MeditationStatus() {
        }

        public int getUtc() {
            return this.utc;
        }

        public int getDuration() {
            return this.duration;
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

    }


    /**
     * decode appends to this list rather than replacing it, so decoding twice on one instance
     * collects records from both frames.
     */
    List<MeditationStatus> meditationStatuses = new ArrayList<>();

    @Override
    @SuppressLint("CheckResult")
    public void decode(byte[] data) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // The count sits at bytes 5-6 and records start at 7, each a 4-byte utc plus a 2-byte
        // duration, so a count of 2 covers bytes 7 to 18.
        byteBuffer.position(5);
        // The Disposable from subscribe is dropped, hence the CheckResult suppression; range runs
        // synchronously, so every record is added before decode returns.
        Observable.range(0, byteBuffer.getShort()).subscribe(i->{
            MeditationStatus meditationStatus = new MeditationStatus();
            meditationStatus.setUtc(byteBuffer.getInt());
            // Duration is a signed short, so raw values of 0x8000 and above store as negative.
            meditationStatus.setDuration(byteBuffer.getShort());
            meditationStatuses.add(meditationStatus);
        });
    }

    public List<MeasureCommand> getCommand() {

        return Collections.singletonList(BandCommand.MEDITATION);
    }

    public List<MeditationStatus> getMeditationStatuses() {
        return this.meditationStatuses;
    }

    public void setMeditationStatuses(List<MeditationStatus> meditationStatuses) {
        this.meditationStatuses = meditationStatuses;
    }

    @Override
    public String toString() {
        return "Meditation(meditationStatuses=" + this.getMeditationStatuses() + ")";
    }
}
