/*
 * Decodes a batch of heart-rate records into a list of readings in record order, and stamps the
 * whole batch with the time of its first record. Each 12-byte record holds a packed date, six
 * skipped bytes, minutes of the day, seconds and one rate byte. Bytes past the last full record
 * are ignored.
 */
package com.calrovia.android.ble.device.cavosmart.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class HeartRates extends AbstractMeasureData {

    /**
     * Codes for type; decode leaves type at its default of normal.
     */
    public static final int HEART_RATE_TYPE_NORMAL = 0;

    public static final int HEART_RATE_TYPE_SPORT = 1;

    public static final int HEART_RATE_TYPE_SLEEP = 2;

    public static final int HEART_RATE_TYPE_RANGE = 3;

    public static final int HEART_RATE_TYPE_HISTORY = 4;

    public static final int HEART_RATE_TYPE_RUN = 5;

    public static final int HEART_RATE_TYPE_REALTIME = 6;

    protected int type = HEART_RATE_TYPE_NORMAL;

    private int utcOffSet;

    private List<Integer> heartRates;

    @Override
    public void decode(byte[] bytes) {

        // each record is 12 bytes long
        int length = bytes.length / 12;

        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);

        // utcOffSet is set to 60 for every batch.
        utcOffSet = 60;

        heartRates = new ArrayList<>();

        // Without a scheduler, range emits on the calling thread, so every record is read and the
        // list is filled before decode returns.
        Observable
                .range(0, length)
                .subscribe(integer -> {

                    // year (offset from 2000), month and day packed into one short
                    int packedDate = byteBuffer.getShort();

                    // Six bits of year, four of month and five of day: 0x3270 gives year 25, month
                    // 3 and day 16.
                    int year = (packedDate & 0x7e00) >>> 9;

                    int month = (packedDate & 0x1e0) >>> 5;

                    int day = packedDate & 0x1f;

                    byteBuffer.getShort();

                    byteBuffer.getShort();

                    byteBuffer.getShort();

                    int time = byteBuffer.getShort();

                    int seconds = byteBuffer.get();

                    // Masked so that rates above 127 stay positive.
                    int heartRate = byteBuffer.get() & 0xff;

                    heartRates.add(heartRate);

                    if (integer == 0) {
                        Calendar calendar = Calendar.getInstance();

                        // Calendar months start at 0, hence month - 1; time 615 gives 10:15.
                        calendar.set(
                                2000 + year,
                                month - 1,
                                day,
                                (int) Math.floor(time / 60), time % 60, seconds);

                        utc = (int) (calendar.getTimeInMillis() / 1000);
                    }
                });
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{CavoCommand.BATCH_HEART_RATE});
    }
}
