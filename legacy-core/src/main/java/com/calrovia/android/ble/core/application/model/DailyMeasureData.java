/*
 * Splits one daily-activity payload into a list of new DailyMeasureData items, one per record. The
 * command byte at offset 2 picks the layout. The newer format adds a type byte, a record count and
 * a 16-bit sign word, while older commands carry exactly one record whose type follows from the
 * command. Each record holds steps, a timestamp, calories as a mantissa with a decimal exponent,
 * exercise time, distance, status and voltage, plus a resting heart rate when bit 0 of the sign
 * word is set.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.command.PedometerCommand;
import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.util.NumberUtils;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.ListMeasureData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 每日数据
 *
 */
public class DailyMeasureData extends ListMeasureData {

    /**
     * AMOUNT_DATA marks records from DAILY_MEASUREMENT_DATA; PER_HOUR_DATA is the default and
     * marks the other older command, while the newer format copies its own type byte.
     */
    public static final int AMOUNT_DATA = 0x01;
    public static final int PER_HOUR_DATA = 0x02;

    private int type = PER_HOUR_DATA;

    private int step;

    private double exerciseAmount;

    private double calories = 0;

    private int exerciseTime;

    private int distance;

    private float voltage;

    private int status;

    private int restHeartRate;

    @Override
    public List<AbstractMeasureData> decodeList(final byte[] value) {
        // The receiver's own fields are never touched; each record goes into a fresh instance.
        List<AbstractMeasureData> dailyMeasureData = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        buffer.position(2);
        byte valueCommand = buffer.get();

        // These defaults serve the older commands with one record and no extra byte. The newer
        // header overrides all three values, and a record count of 0 yields an empty list.
        int type = 0;
        int packetCount = 1;
        int sign = 0;// 是否携带附加信息

        if (valueCommand == PedometerCommand.NEW_DAILY_MEASURE_DATA.getCommandValue()) {
            type = ByteUtils.toInt(buffer.get());
            packetCount = ByteUtils.toInt(buffer.get());
            sign = buffer.getShort();
        }
        // Records are read back to back from the shared buffer position; a payload shorter than
        // the count implies makes a read throw, and no list is returned.
        while (packetCount > 0) {
            DailyMeasureData item = new DailyMeasureData();
            if (valueCommand == PedometerCommand.NEW_DAILY_MEASURE_DATA.getCommandValue()) {
                item.type = type;
            } else {
                // 天天数据
                item.type = (valueCommand == PedometerCommand.DAILY_MEASUREMENT_DATA.getCommandValue()) ? AMOUNT_DATA : PER_HOUR_DATA;
            }

            item.step = NumberUtils.fromBytes((byte) 0x00, buffer.get(), buffer.get(), buffer.get());
            item.utc = buffer.getInt();

            // Two bytes between the timestamp and the calorie exponent are skipped and not stored.
            buffer.position(buffer.position() + 2);
            byte exponent = buffer.get();
            // Calories are a signed exponent byte followed by a 3-byte mantissa: exponent -1 with
            // a mantissa of 2500 gives 250.0.
            item.calories = NumberUtils.fromByteArray(new byte[]{0x00, buffer.get(), buffer.get(), buffer.get()}) * Math.pow(10, exponent);
            item.exerciseTime = buffer.getShort();
            item.distance = buffer.getShort();
            item.status = ByteUtils.toInt(buffer.get());
            // Voltage is 1.6 V plus the byte in hundredths, so 100 gives 2.6 V.
            item.voltage = (1.6f + (ByteUtils.toInt(buffer.get()) / 100f));

            // 携带私有信息
            if ((sign & 0x01) == 1) {
                // With this byte each record is 20 bytes instead of 19, so the sign bit must match
                // the payload for later records to line up.
                item.restHeartRate = ByteUtils.toInt(buffer.get());
                Logger.i(sign + " " + item.restHeartRate + " " + buffer.position() + " " + value.length);
            }

            dailyMeasureData.add(item);
            packetCount--;
        }
        return dailyMeasureData;
    }

    @Override
    public List<Command> getCommand() {
        return ListUtils.newArrayList(PedometerCommand.DAILY_MEASUREMENT_DATA,
                PedometerCommand.PER_HOUR_MEASUREMENT_DATA, PedometerCommand.NEW_DAILY_MEASURE_DATA);
    }

    public int getType() {
        return type;
    }

    public int getStep() {
        return step;
    }

    public double getExerciseAmount() {
        return exerciseAmount;
    }

    public double getCalories() {
        return calories;
    }

    public int getExerciseTime() {
        return exerciseTime;
    }

    public int getDistance() {
        return distance;
    }

    public float getVoltage() {
        return voltage;
    }

    public int getStatus() {
        return status;
    }

    public int getRestHeartRate() {
        return restHeartRate;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public void setExerciseAmount(double exerciseAmount) {
        this.exerciseAmount = exerciseAmount;
    }

    public void setCalories(double calories) {
        this.calories = calories;
    }

    public void setExerciseTime(int exerciseTime) {
        this.exerciseTime = exerciseTime;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setRestHeartRate(int restHeartRate) {
        this.restHeartRate = restHeartRate;
    }
}
