/*
 * Splits one sleep packet into one Sleep per record, each with its own timestamp and level and an
 * id that groups records by night. The packet starts with a packed date and a record count, then
 * four bytes per record: minutes of the day and a level, all on the header's date. decode does
 * nothing; callers use decodeList.
 */
package com.calrovia.android.ble.device.cavosmart.model;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.Setter;
import lombok.ToString;

@Setter
@ToString(callSuper = true)
public class Sleep extends AbstractMutiMeasureData {

    private int level;

    public void decode(byte[] bytes) {

    }

    @Override
    public List<AbstractMeasureData> decodeList(byte[] bytes) {
        List<AbstractMeasureData> list = new ArrayList<>();

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        // year (offset from 2000), month and day packed into one short
        int packedDate = byteBuffer.getShort();

        // Six bits of year counted from 2000, four of month and five of day.
        int year = (packedDate & 0x7e00) >>> 9;

        int month = (packedDate & 0x1e0) >>> 5;

        int day = packedDate & 0x1f;

        // The loop reads this many 4-byte records, so the array must hold 4 + 4 × count bytes.
        int length = byteBuffer.getShort();

        Stream
                .range(0, length)
                .forEach(integer -> {

                    Sleep sleep = new Sleep();

                    // Minutes from midnight: 90 gives 01:30.
                    int time = byteBuffer.getShort();

                    int level = byteBuffer.getShort();

                    sleep.level = level;

                    Calendar calendar = Calendar.getInstance();

                    calendar.set(
                            2000 + year,
                            month - 1,
                            day,
                            time / 60,
                            time % 60,
                            0);

                    sleep.utc = (int) (calendar.getTimeInMillis() / 1000);

                    // records from the morning belong to the previous day's sleep
                    Calendar targetCalendar = Calendar.getInstance();

                    // Multiplying by 1000L keeps the milliseconds in a long; an int product of a
                    // current utc would overflow.
                    targetCalendar.setTimeInMillis(sleep.utc * 1000L);
                    // Hours 0 to 10 inclusive move back a day, so 02:30 on the 16th and 22:00 on
                    // the 15th both get midnight of the 15th as their id.
                    if (targetCalendar.get(Calendar.HOUR_OF_DAY) <= 10) {
                        targetCalendar.add(Calendar.DATE, -1);
                    }

                    targetCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    targetCalendar.set(Calendar.MINUTE, 0);
                    targetCalendar.set(Calendar.SECOND, 0);
                    targetCalendar.set(Calendar.MILLISECOND, 0);

                    // The id is that midnight in milliseconds as a decimal string, shared by every
                    // record of one night.
                    sleep.id = targetCalendar.getTimeInMillis() + "";

                    list.add(sleep);
                });


        return list;
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{CavoCommand.SLEEP});
    }

    /**
     * getLevel is written out because Lombok generates only setters here;
     * SleepAnalysisResult.merge reads it.
     */
    public int getLevel() { return level;}

    public void setLevel(int level) { this.level = level;}
}
