/*
 * Decodes a heart-rate statistics frame: after a 3-byte header come a big-endian 4-byte timestamp
 * and three shorts, each doubled into the time spent in sections I, II and III.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * 心跳统计
 */
@Getter
@ToString
public class HeartRateStatistic extends AbstractMeasureData {


    /**
     * I段时间
     */
    private int sectionITime;
    /**
     * II段时间
     */
    private int sectionIITime;
    /**
     * III段时间
     */
    private int sectionIIITime;


    @Override
    public void decode(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(3);
        this.utc = byteBuffer.getInt();
        // The raw short is doubled, e.g. 0x000F gives 30; the frame does not carry the unit.
        this.sectionITime = byteBuffer.getShort() * 2;
        this.sectionIITime = byteBuffer.getShort() * 2;
        this.sectionIIITime = byteBuffer.getShort() * 2;
        // clear only resets the position and limit of this local buffer and leaves the wrapped
        // array unchanged.
        byteBuffer.clear();
    }

    /**
     * Only this one command maps to this class.
     */
    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(BandCommand.HEART_RATE_STATISTICS);
    }
}
