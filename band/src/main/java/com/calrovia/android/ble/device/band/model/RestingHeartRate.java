/*
 * Decodes a resting heart rate frame into records that each hold a time, a blood oxygen value and
 * a heart rate. decode reads a signed 16-bit count at index 7 and then that many six-byte records.
 * Each record goes into a list that lives as long as the instance.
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

public class RestingHeartRate extends AbstractMeasureData {


    /**
     * One record as laid out in the frame: a 4-byte utc, then one byte of blood oxygen and one of
     * heart rate.
     */
    public static class RestingHeartRateStatus {

        private int utc;
        private int bloodOxygenValue;
        private int heartRate;

        public RestingHeartRateStatus() {
        }

        public int getUtc() {
            return this.utc;
        }

        public int getBloodOxygenValue() {
            return this.bloodOxygenValue;
        }

        public int getHeartRate() {
            return this.heartRate;
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public void setBloodOxygenValue(int bloodOxygenValue) {
            this.bloodOxygenValue = bloodOxygenValue;
        }

        public void setHeartRate(int heartRate) {
            this.heartRate = heartRate;
        }

        @Override
        public String toString() {
            return "RestingHeartRate.RestingHeartRateStatus(utc=" + this.getUtc() + ", bloodOxygenValue=" + this.getBloodOxygenValue() + ", heartRate=" + this.getHeartRate() + ")";
        }

    }

    /**
     * decode never replaces this list, only appends to it, so a second decode adds its records
     * after those of the first frame.
     */
    List<RestingHeartRateStatus> restingHeartRateStatuses = new ArrayList<>();

    @Override
    @SuppressLint("CheckResult")
    public void decode(byte[] data) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Bytes 0-6 are skipped; the count is read at 7-8 and the first record starts at 9, so a
        // count of 2 occupies bytes 9 to 20.
        byteBuffer.position(7);
        // CheckResult is suppressed because subscribe's Disposable is unused; range emits on the
        // calling thread, so the list is complete once decode returns.
        Observable.range(0, byteBuffer.getShort()).subscribe(i->{
            RestingHeartRateStatus restingHeartRateStatus = new RestingHeartRateStatus();
            restingHeartRateStatus.setUtc(byteBuffer.getInt());
            restingHeartRateStatus.setBloodOxygenValue(UnsignedBytes.toInt(byteBuffer.get()));
            restingHeartRateStatus.setHeartRate(UnsignedBytes.toInt(byteBuffer.get()));
            restingHeartRateStatuses.add(restingHeartRateStatus);
        });

    }

    public List<MeasureCommand> getCommand() {

        return Collections.singletonList(BandCommand.RESTING_HEART_RATE);
    }

    public List<RestingHeartRateStatus> getRestingHeartRateStatuses() {
        return this.restingHeartRateStatuses;
    }

    public void setRestingHeartRateStatuses(List<RestingHeartRateStatus> restingHeartRateStatuses) {
        this.restingHeartRateStatuses = restingHeartRateStatuses;
    }

    @Override
    public String toString() {
        return "RestingHeartRate(restingHeartRateStatuses=" + this.getRestingHeartRateStatuses() + ")";
    }
}
