/*
 * Decodes a short band notification in which a selector byte at offset 3 decides whether the next
 * byte is a GPS request or a sport status, followed by a sport-mode byte mapped through
 * SportMode.fromType.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SportNotify extends AbstractMeasureData {
    private int requestGPS;
    private int sportStatus;
    private SportMode sportMode;

    @Override
    public void decode(byte[] bodyBytes) {
        ByteBuffer body = ByteBuffer.wrap(bodyBytes).order(ByteOrder.BIG_ENDIAN);
        body.position(3);
        // Only the selector value 1 routes to requestGPS: with bytes 01 02 05, requestGPS becomes
        // 2 and sportStatus stays 0, while 00 02 05 sets sportStatus to 2. Either way, the mode
        // byte is at offset 5.
        boolean gps = UnsignedBytes.toInt(body.get()) == 1;
        if (gps) {
            requestGPS = UnsignedBytes.toInt(body.get());
        } else {
            sportStatus = UnsignedBytes.toInt(body.get());
        }
        sportMode = SportMode.fromType(UnsignedBytes.toInt(body.get()));
        body.clear();
    }

    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(BandCommand.SPORTS_MODE_NOTIFY);
    }

    public int getRequestGPS() {
        return requestGPS;
    }

    public int getSportStatus() {
        return sportStatus;
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    @Override
    public String toString() {
        return "SportNotify(requestGPS=" + this.getRequestGPS() + ", sportStatus=" + this.getSportStatus() + ", sportMode=" + this.getSportMode() + ")";
    }
}
