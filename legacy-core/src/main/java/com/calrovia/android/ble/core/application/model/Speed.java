/*
 * Decodes a sports pace packet into a sport mode, a sub mode, a timestamp, an offset, a reside
 * value and a list of 16-bit speed samples, reading all of them big-endian. Every field stays
 * unset, and speeds stays null, until decode has run. getCommand ties this measure to the
 * SPORTS_PACE_DATA command.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.a.Commands;
import com.calrovia.android.ble.core.application.model.enums.SportMode;
import com.calrovia.android.ble.core.e.Lists;
import com.calrovia.android.ble.core.e.Bytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * 速度配速
 */
public class Speed extends AbstractMeasureData {
    private SportMode sportMode;
    private int subMode;
    private int utcOffset;
    private int reside;
    private List<Short> speeds;

    @Override
    public void decode(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        // skip the 3-byte packet prefix
        buffer.position(3);
        sportMode = SportMode.fromType(Bytes.toInt(buffer.get()));
        subMode = Bytes.toInt(buffer.get());
        // The timestamp is a 4-byte int at offsets 5 to 8, stored in the utc field held by the
        // superclass.
        this.utc = buffer.getInt();
        // The raw byte is scaled by 5, so a raw 3 becomes an offset of 15.
        this.utcOffset = Bytes.toInt(buffer.get()) * 5;
        this.reside = buffer.getShort();
        // Bytes 12 and 13 are skipped, so the speed samples start at offset 14.
        buffer.position(buffer.position() + 2);
        // A fresh list is made on each decode, so samples from an earlier packet never mix in.
        speeds = new ArrayList<>();
        // The sample count is the remaining bytes divided by 2, so a 20-byte packet gives (20 -
        // 14) / 2 = 3 samples, and an odd trailing byte is left unread. With no scheduler, range
        // emits synchronously, so the list is full before decode returns.
        Observable.range(0, (buffer.limit() - buffer.position()) / 2)
                .subscribe(index -> {
                    speeds.add(buffer.getShort());
                });

    }

    @Override
    public List<Command> getCommand() {
        return Lists.newArrayList(Commands.SPORTS_PACE_DATA);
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

    public int getReside() {
        return reside;
    }

    public List<Short> getSpeeds() {
        return speeds;
    }
}
