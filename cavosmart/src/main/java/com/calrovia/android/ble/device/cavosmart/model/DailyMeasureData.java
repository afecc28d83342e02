/*
 * Decodes one activity packet into running totals and 15-minute slot values, stamped with the
 * current date at the time of the slot the packet names. Fields are read in one fixed order from
 * the start of the array: a slot byte, three 24-bit totals, then a 16-bit, a 24-bit and a 16-bit
 * slot value, 17 bytes in all.
 */
package com.calrovia.android.ble.device.cavosmart.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class DailyMeasureData extends AbstractMeasureData {

    private int step;

    private double exerciseAmount;

    private double calories = 0.0d;

    private int exerciseTime;

    private int distance;

    private int stepsOf15min;

    private int caloriesOf15min;

    private int distanceOf15min;

    @Override
    public void decode(byte[] bytes) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes);

        // first byte is the index of the 15 minute slot of the day
        int time = byteBuffer.get() * 15;

        Calendar calendar = Calendar.getInstance();

        // Slot 5 gives time 75, so hour 1 and minute 15; the date fields keep today's values from
        // getInstance.
        calendar.set(Calendar.HOUR_OF_DAY, (int) Math.floor(time / 60));

        calendar.set(Calendar.MINUTE, (int) Math.floor(time % 60));

        calendar.set(Calendar.SECOND, 0);

        calendar.set(Calendar.MILLISECOND, 0);

        utc = (int) Math.floor(calendar.getTimeInMillis() / 1000);

        // 24-bit values: a short followed by a low byte
        step = byteBuffer.getShort() << 8 & 0xffff00 | byteBuffer.get() & 0xff;

        // The raw calorie total is divided by 1000, so 2500 becomes 2.5.
        calories = (byteBuffer.getShort() << 8 & 0xffff00 | byteBuffer.get() & 0xff) / 1000d;

        distance =  byteBuffer.getShort() << 8 & 0xffff00 | byteBuffer.get() & 0xff;

        // Read as plain signed 16-bit values, with no extra low byte.
        stepsOf15min = byteBuffer.getShort();

        caloriesOf15min = byteBuffer.getShort() << 8 & 0xffff00 | byteBuffer.get() & 0xff;

        distanceOf15min = byteBuffer.getShort();
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{CavoCommand.DAILY_MEASURE_DATA});
    }
}
