/*
 * Decodes a sleep frame into a start time, a scaled offset and an expanded list of sleep levels
 * that the frame stores run-length encoded after the header.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Sleep extends AbstractMeasureData {

    private int utcOffset;

    /** 高位0无重复数据 1有重复数据 */
    private List<Integer> levelSet;
    private int reside;

    @Override
    public void decode(byte[] data) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Header from index 3: utc at 3-6, offset at 7, reserved short at 8-9, and two bytes at
        // 10-11 that are skipped, so levels start at 12.
        byteBuffer.position(3);

        // The inner loop reads to the buffer's limit, so after one pass this check fails; each
        // pass would overwrite utc, utcOffset, reside and levelSet.
        while(byteBuffer.position() < data.length-1) {

            utc = byteBuffer.getInt();
            utcOffset = UnsignedBytes.toInt(byteBuffer.get()) * 5;
            reside = byteBuffer.getShort();

            byteBuffer.position(byteBuffer.position()+2);
            int leftSize = byteBuffer.limit() - byteBuffer.position();

            levelSet = new ArrayList<>();
            while(leftSize > 0 ) {
                // get returns a signed byte, so 0x83 becomes -125, yet masking still yields the
                // repeat flag 0x80 and level 3.
                int d = byteBuffer.get();
                leftSize--;
                boolean rep = (d & 0x80) > 0;
                int s = d & 0x7f;
                if (rep) {

                    // A flagged byte is followed by a repeat count, so 0x83 0x04 adds four 3s and
                    // uses two bytes of leftSize; a count of 0 adds nothing.
                    Integer[] values = new Integer[UnsignedBytes.toInt(byteBuffer.get())];
                    Arrays.fill(values, s);
                    levelSet.addAll(Arrays.asList(values));
                    leftSize--;
                    continue;
                }
                levelSet.add(s);
            }

        }
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{
                BandCommand.SLEEP_DATA});
    }

    public int getUtcOffset() {
        return utcOffset;
    }

    public List<Integer> getLevelSet() {
        return levelSet;
    }

    public int getReside() {
        return reside;
    }

    public void setUtcOffset(int utcOffset) {
        this.utcOffset = utcOffset;
    }

    public void setLevelSet(List<Integer> levelSet) {
        this.levelSet = levelSet;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    @Override
    public String toString() {
        return "Sleep(utcOffset=" + this.getUtcOffset() + ", levelSet=" + this.getLevelSet() + ", reside=" + this.getReside() + ")";
    }
}
