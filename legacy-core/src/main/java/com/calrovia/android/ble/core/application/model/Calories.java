/*
 * Decodes a calorie series for running or other sports. The command byte at offset 2 selects the
 * header layout. A timestamp, a time offset, a reside value and two reserved bytes follow, and
 * then signed 16-bit calorie samples fill the rest of the buffer.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.command.PedometerCommand;
import com.calrovia.android.ble.core.application.model.enums.SportMode;
import com.calrovia.android.ble.core.util.ByteUtils;
import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 热量（跑步/运动）
 *
 */
public class Calories extends AbstractMeasureData {


    private SportMode sportMode;

    private int subMode;

    /**
     * utc偏移
     */
    private int utcOffset;

    /**
     * Equal to the size of calories after decode.
     */
    private int quantity;

    private int reside;

    private List<Short> calories;

    @Override
    public void decode(final byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        buffer.position(2);
        int commandValue = ByteUtils.toInt(buffer.get());
        // Running packets carry no mode bytes, so the mode is fixed as RUNNING with subMode 1.
        // Sports packets add a mode byte and a sub-mode byte, shifting every later field by two.
        // If neither command matches, both fields keep their values and reading continues at
        // offset 3.
        if (commandValue == PedometerCommand.RUNNING_CALORIE_DATA.getCommandValue()) {
            this.sportMode = SportMode.RUNNING;
            this.subMode = 1;
        }

        if (commandValue == PedometerCommand.SPORTS_CALORIE_DATA.getCommandValue()) {
            this.sportMode = SportMode.fromType(ByteUtils.toInt(buffer.get()));
            this.subMode = ByteUtils.toInt(buffer.get());
        }
        this.utc = buffer.getInt();
        // The offset is one raw byte times 5, so 12 gives 60.
        this.utcOffset = ByteUtils.toInt(buffer.get()) * 5 * 1;
        this.reside = buffer.getShort();

        // 保留 2 字节
        buffer.position(buffer.position() + 2);

        this.calories = new ArrayList<>();

        // Each remaining pair of bytes becomes a sample, and an odd trailing byte is dropped. A
        // 20-byte running packet ends its header at offset 12, which leaves 8 bytes and 4 samples.
        Observable.range(0, (buffer.limit() - buffer.position()) / 2).
                subscribe(item -> this.calories.add(buffer.getShort()));
        this.quantity = calories.size();
    }

    @Override
    public List<Command> getCommand() {
        return ListUtils.newArrayList(PedometerCommand.RUNNING_CALORIE_DATA, PedometerCommand.SPORTS_CALORIE_DATA);
    }


    public SportMode getSportMode() {
        return sportMode;
    }

    public int getSubMode() {
        return subMode;
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public int getQuantity() {
        return quantity;
    }

    public int getReside() {
        return reside;
    }

    public List<Short> getCalories() {
        return calories;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setCalories(List<Short> calories) {
        this.calories = calories;
    }
}
