/*
 * Decodes a calorie frame sent under either the running or the sports calorie command into mode,
 * sub-mode, start time, offset and a list of calorie values. The command byte at index 2 picks the
 * head of the frame, and both kinds then share the same tail.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 运动热量
 */
@Getter
@Setter
@ToString
public class Calories extends AbstractMeasureData {

    /**
     * 运动模式
     */
    private SportMode sportMode;
    /**
     * 运动子模式
     */
    private int subMode;
    /**
     * 起始时间与所选时区的时间差
     */
    private int utcOffset;
    /**
     * 卡路里统计个数
     */
    private int quantity;
    /**
     * 预留字段
     */
    private int reside;
    /**
     * 运动卡路里 : 2个字节大端序
     */
    private List<Short> calories;

    @Override
    public void decode(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(2);
        // Read unsigned so the value compares correctly with command values above 0x7F.
        int command = UnsignedBytes.toInt(byteBuffer.get());
        // Running frames carry no mode bytes, so the mode is fixed to RUNNING with sub-mode 1.
        if (command == BandCommand.RUNNING_CALORIE_DATA.getCommandValue()) {
            this.sportMode = SportMode.RUNNING;
            this.subMode = 1;
        }
        if (command == BandCommand.SPORTS_CALORIE_DATA.getCommandValue()) {
            this.sportMode = SportMode.fromType(UnsignedBytes.toInt(byteBuffer.get()));
            this.subMode = UnsignedBytes.toInt(byteBuffer.get());
        }
        // The shared tail is a 4-byte utc, 1 offset byte, 2 reserved bytes, a 2-byte count and
        // then that many 2-byte values. A running frame with a count of 3 is therefore 3 + 4 + 1 +
        // 2 + 2 + 6 = 18 bytes.
        this.utc = byteBuffer.getInt();
        // The offset byte counts steps of 5, e.g. 0x06 gives 30.
        this.utcOffset = 5*UnsignedBytes.toInt(byteBuffer.get());
        this.reside = byteBuffer.getShort();
        short quantity = byteBuffer.getShort();
        this.calories = new ArrayList<>();
        Observable.range(0, quantity).subscribe(i -> {
            this.calories.add(byteBuffer.getShort());
        });
        // This equals the count read above, because the synchronous range adds exactly that many
        // values.
        this.quantity = this.calories.size();
    }

    /**
     * Both commands map to this class, which is why decode branches on the command byte.
     */
    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(BandCommand.RUNNING_CALORIE_DATA, BandCommand.SPORTS_CALORIE_DATA);
    }
}
