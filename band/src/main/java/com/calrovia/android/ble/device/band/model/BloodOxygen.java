/*
 * Decodes a blood-oxygen frame into a list of readings, each holding a timestamp, an oxygen value
 * and a pulse value, and names BandCommand.BLOOD_OXYGEN as the command it answers.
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

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class BloodOxygen extends AbstractMeasureData {

    List<BloodOxygenStatus> bloodOxygenStatuses = new ArrayList<>();

    @SuppressLint("CheckResult")
    @Override
    public void decode(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        // The record count is a big-endian short at bytes 7–8, and 6-byte records follow from byte
        // 9: a 4-byte utc, then 1 oxygen byte and 1 heart-rate byte, both unsigned. For example, a
        // count of 2 needs 9 + 12 = 21 bytes, and a shorter frame makes the reads throw
        // BufferUnderflowException.
        byteBuffer.order(ByteOrder.BIG_ENDIAN).position(7);
        short count = byteBuffer.getShort();
        // The range is emitted synchronously, so records are read in order as the shared buffer
        // position advances; a count with its high bit set is negative, and range rejects it.
        Observable.range(0, count).subscribe(i -> {
            BloodOxygenStatus status = new BloodOxygenStatus();
            status.setUtc(byteBuffer.getInt());
            status.setBloodOxygenValue(UnsignedBytes.toInt(byteBuffer.get()));
            status.setHeartRate(UnsignedBytes.toInt(byteBuffer.get()));
            bloodOxygenStatuses.add(status);
        });
    }

    public List<MeasureCommand> getCommand() {
        return Collections.singletonList(BandCommand.BLOOD_OXYGEN);
    }

    @Getter
    @Setter
    public static class BloodOxygenStatus {
        private int utc;

        private int status; //血氧状态

        private int bloodOxygenValue;//血氧测量值

        private int heartRate;//心率脉冲值
    }
}
