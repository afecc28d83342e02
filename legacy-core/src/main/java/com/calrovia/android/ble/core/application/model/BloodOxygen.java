/*
 * Decodes a blood-oxygen batch. A 16-bit record count sits at offset 7, and each 6-byte record
 * holds a 32-bit timestamp, one oxygen byte and one heart-rate byte. The records are appended to
 * bloodOxygenStatuses in wire order.
 */
package com.calrovia.android.ble.core.application.model;

import android.annotation.SuppressLint;

import com.calrovia.android.ble.core.command.PedometerCommand;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 血氧
 *
 */
public class BloodOxygen extends AbstractMeasureData {

    /**
     * decode appends and never clears, so decoding twice into one instance keeps both batches.
     */
    List<BloodOxygenStatus> bloodOxygenStatuses = new ArrayList<>();


    /**
     * The Disposable returned by subscribe is discarded, which this annotation silences.
     */
    @SuppressLint("CheckResult")
    @Override
    public void decode(byte[] value) {
        ByteBuffer buffer = ByteBuffer
                .wrap(value)
                .order(ByteOrder.BIG_ENDIAN);
        buffer.position(7);
        // Observable.range without a scheduler emits synchronously, so the records are read before
        // decode returns. A count of 2 needs 9 + 12 = 21 bytes. A count read as negative is
        // rejected by range, and a too-short array stops the reads partway, after the earlier
        // records were added.
        Observable.range(0, buffer.getShort()).subscribe(index -> {
            BloodOxygenStatus status = new BloodOxygenStatus();
            status.utc = buffer.getInt();
            status.bloodOxygenValue = ByteUtils.toInt(buffer.get());
            status.heartRate = ByteUtils.toInt(buffer.get());
            bloodOxygenStatuses.add(status);
        });
    }

    @Override
    public List<Command> getCommand() {
        return Collections.singletonList(PedometerCommand.BLOOD_OXYGEN);
    }


    public static class BloodOxygenStatus {
        private int utc;
        /**
         * decode never assigns status, so it stays 0 unless its setter is called.
         */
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

    public List<BloodOxygenStatus> getBloodOxygenStatuses() {
        return bloodOxygenStatuses;
    }

    public void setBloodOxygenStatuses(List<BloodOxygenStatus> bloodOxygenStatuses) {
        this.bloodOxygenStatuses = bloodOxygenStatuses;
    }
}
