/*
 * Decodes a big-endian band body into overnight blood-oxygen samples. A header gives a sample
 * count, a start time and a sampling interval, and each following three-byte record yields a
 * status, an oxygen value and a heart rate. decode computes each sample's timestamp from the
 * header instead of reading a time per record, and appends the samples to bloodOxygenStatuses;
 * getCommand binds the class to BandCommand.SLEEP_BLOOD_OXYGEN.
 */
package com.calrovia.android.ble.device.band.model;

import android.annotation.SuppressLint;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SleepBloodOxygen extends AbstractMeasureData {
    private int reside;

    /**
     * decode only appends, so a reused instance accumulates samples from every body it decodes.
     */
    private List<BloodOxygenStatus> bloodOxygenStatuses = new ArrayList<>();

    @SuppressLint("CheckResult")
    @Override
    public void decode(byte[] bodyBytes) {
        ByteBuffer body = ByteBuffer.wrap(bodyBytes).order(ByteOrder.BIG_ENDIAN);
        body.position(3);
        // Read as a signed short, so wire values 0x8000 and above arrive as negative ints.
        reside = body.getShort();
        // A count with its top bit set reads as negative, and Observable.range rejects a negative
        // count with IllegalArgumentException; a count of zero yields no samples.
        final short length = body.getShort();
        final int start = body.getInt();
        final int interval = UnsignedBytes.toInt(body.get());
        // Records begin at offset 12 and are read synchronously inside subscribe. Sample i is
        // stamped start + interval * 5 * i: with start 1000 and interval 2, the samples fall at
        // 1000, 1010 and 1020.
        Observable.range(0, length).subscribe(i -> {
            BloodOxygenStatus status = new BloodOxygenStatus();
            status.utc = start + interval * 5 * i;
            status.status = UnsignedBytes.toInt(body.get());
            status.bloodOxygenValue = UnsignedBytes.toInt(body.get());
            status.heartRate = UnsignedBytes.toInt(body.get());
            bloodOxygenStatuses.add(status);
        });
    }

    public List<MeasureCommand> getCommand() {
        return Collections.singletonList(BandCommand.SLEEP_BLOOD_OXYGEN);
    }

    public int getReside() {
        return reside;
    }

    public List<BloodOxygenStatus> getBloodOxygenStatuses() {
        return bloodOxygenStatuses;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setBloodOxygenStatuses(List<BloodOxygenStatus> bloodOxygenStatuses) {
        this.bloodOxygenStatuses = bloodOxygenStatuses;
    }

    @Override
    public String toString() {
        return "SleepBloodOxygen(reside=" + this.getReside() + ", bloodOxygenStatuses=" + this.getBloodOxygenStatuses() + ")";
    }

    public static class BloodOxygenStatus {
        private int utc;
        private int status;
        private int bloodOxygenValue;
        private int heartRate;

        public int getUtc() {
            return utc;
        }

        public int getStatus() {
            return status;
        }

        public int getBloodOxygenValue() {
            return bloodOxygenValue;
        }

        public int getHeartRate() {
            return heartRate;
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setBloodOxygenValue(int bloodOxygenValue) {
            this.bloodOxygenValue = bloodOxygenValue;
        }

        public void setHeartRate(int heartRate) {
            this.heartRate = heartRate;
        }
    }
}
