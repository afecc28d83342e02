/*
 * Decodes a heart-rate statistics payload: a timestamp at offset 3, followed by three 16-bit
 * section counts that are each doubled.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.command.PedometerCommand;
import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * 心率统计
 *
 */
public class HeartRateStatistic extends AbstractMeasureData {

    private int sectionITime;

    private int sectionIITime;

    private int sectionIIITime;

    @Override
    public void decode(final byte[] value) {
        ByteBuffer buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        buffer.position(3);
        this.utc = buffer.getInt();
        // The raw counts are signed 16-bit values and are doubled, so 15 becomes 30; the payload
        // must be at least 3 + 4 + 6 = 13 bytes.
        this.sectionITime = buffer.getShort() * 2;
        this.sectionIITime = buffer.getShort() * 2;
        this.sectionIIITime = buffer.getShort() * 2;
        // clear only resets the position and limit of this local buffer; the bytes in value are
        // unchanged.
        buffer.clear();
    }

    @Override
    public List<Command> getCommand() {
        return ListUtils.newArrayList(PedometerCommand.HEART_RATE_STATISTICS);
    }


    public int getSectionITime() {
        return sectionITime;
    }

    public int getSectionIITime() {
        return sectionIITime;
    }

    public int getSectionIIITime() {
        return sectionIIITime;
    }
}
