/*
 * Splits one sport packet into one SportReport per record, each holding start time, mode, active
 * and paused time, pause count, steps, distance and calories. The packet starts with a packed date
 * and a record count, followed by 24-byte records that all take the header's day. decode does
 * nothing; callers use decodeList and read values through the getters.
 */
package com.calrovia.android.ble.device.cavosmart.model;

import android.annotation.SuppressLint;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;
import com.calrovia.android.ble.device.cavosmart.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Setter;
import lombok.ToString;

@Setter
@ToString(callSuper = true)
public class SportReport extends AbstractMutiMeasureData {

    private SportMode sportMode;

    private int suspendTimes;

    /**
     * suspendDuration and sportTime are in minutes, built by decodeList from an hours short and a
     * minutes byte.
     */
    private int suspendDuration;

    private int sportTime;

    private int step;

    private int calories;

    private int distance;

    @SuppressLint("CheckResult")
    public void decode(byte[] bytes) {

    }

    @Override
    public List<AbstractMeasureData> decodeList(byte[] bytes) {

        List<AbstractMeasureData> list = new ArrayList<>();

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        // year (offset from 2000), month and day packed into one short
        int packedDate = byteBuffer.getShort();

        int year = (packedDate & 0x7e00) >>> 9;

        int month = (packedDate & 0x1e0) >>> 5;

        int day = packedDate & 0x1f;

        // The array must hold 4 + 24 × count bytes, or getShort and getInt throw
        // BufferUnderflowException.
        int length = byteBuffer.getShort();

        Stream
                .range(0, length)
                .forEach(integer -> {

                    SportReport sportReport = new SportReport();

                    // Record layout: one skipped byte, minutes of the day, seconds, mode, active
                    // hours and minutes, pause count, pause hours and minutes, then steps,
                    // distance and calories as 4-byte signed ints.
                    byteBuffer.get();

                    int time = byteBuffer.getShort();

                    int seconds = byteBuffer.get();

                    byte sportModeType = byteBuffer.get();

                    int sportHours = byteBuffer.getShort();

                    int sportMinutes = byteBuffer.get();

                    int suspendTimes = byteBuffer.get();

                    int suspendHours = byteBuffer.getShort();

                    int suspendMinutes = byteBuffer.get();

                    int step = byteBuffer.getInt();

                    int distance = byteBuffer.getInt();

                    int calories = byteBuffer.getInt();

                    // Date's year argument counts from 1900
                    sportReport.utc = (int) (new Date(
                            2000 + year - 1900,
                            month - 1,
                            day,
                            time / 60,
                            time % 60,
                            seconds).getTime() / 1000);

                    // 2 hours and 25 minutes give 145.
                    sportReport.sportTime = sportHours * 60 + sportMinutes;

                    sportReport.suspendTimes = suspendTimes;

                    sportReport.step = step;

                    sportReport.distance = distance;

                    sportReport.calories = calories;

                    sportReport.sportMode = SportMode.fromType(sportModeType);

                    sportReport.suspendDuration = suspendHours * 60 + suspendMinutes;

                    list.add(sportReport);

                });

        return list;
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{CavoCommand.SPORT_REPORT});
    }

    /**
     * Getters are written out because Lombok generates only setters here.
     */
    public SportMode getSportMode() { return sportMode;}

    public int getSuspendTimes() { return suspendTimes;}

    public int getSuspendDuration() { return suspendDuration;}

    public int getSportTime() { return sportTime;}

    public int getStep() { return step;}

    public int getCalories() { return calories;}

    public int getDistance() { return distance;}
}
