/*
 * Decodes a big-endian calorie packet into a start time, a sample interval, a "reside" value and a
 * list of 16-bit calorie readings, which the getters then return. Call decode before the getters,
 * or they return 0 and null. For JSON, startTime goes through UtcToDate and becomes a date string,
 * and calories goes through ListJoiner and becomes a comma-joined string.
 */
package com.calrovia.android.ble.core.application.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.google.common.primitives.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.d;
import com.calrovia.android.ble.core.serializer.e;
import com.calrovia.android.ble.core.utils.json.ListJoiner;
import com.calrovia.android.ble.core.utils.json.UtcToDate;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@e(d.RUNNING_CALORIE_DATA)
public class RunningCalories extends AbstractMeasureData {

    private int quantity;

    private int timeUnit;

    private int reside;

    @JSONField(serializeUsing = UtcToDate.class, deserializeUsing = UtcToDate.class)
    private int startTime;

    @JSONField(serializeUsing = ListJoiner.class, deserializeUsing = ListJoiner.class)
    List<Short> calories;

    @Override
    public void decode(byte[] raw) {
        ByteBuffer buff = ByteBuffer.wrap(raw)
                .order(ByteOrder.BIG_ENDIAN);
        // The first three bytes are skipped and the payload starts at offset 3, so raw must hold
        // at least 12 bytes or the reads below throw BufferUnderflowException.
        buff.position(3);
        startTime = buff.getInt();
        // The unsigned byte is multiplied by 5, so 0x0C gives a timeUnit of 60.
        timeUnit = UnsignedBytes.toInt(buff.get()) * 5;
        reside = buff.getShort();
        // Bytes 10 and 11 are skipped, so the samples start at offset 12.
        buff.position(buff.position() + 2);
        calories = new ArrayList<>();
        // Each remaining byte pair becomes one signed short, added in packet order. A 20-byte
        // packet yields (20 - 12) / 2 = 4 samples, and an odd trailing byte is never read.
        Observable.range(0, (buff.limit() - buff.position()) / 2)
                .subscribe(t -> calories.add(buff.getShort()));
        quantity = calories.size();
    }

    @Override
    public String httpUrl() {
        return "/sport_service/sport/sport/syncRunCaloriesToServer";
    }

    @Override
    public String getParameterName() {
        return "caloriesList";
    }

    public int getStartTime() {
        return startTime;
    }

    public int getTimeUnit() {
        return timeUnit;
    }

    public int getReside() {
        return reside;
    }

    public int getQuantity() {
        return quantity;
    }

    public List<Short> getCalories() {
        return calories;
    }
}
