/*
 * Configuration sent with the sports-info command. It holds a pace and a distance, which serialize
 * packs into a fixed 13-byte frame; defaultValue supplies no default entries.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.DataType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

@DataType(Command.PUSH_SPORTS_INFO)
public class SportSetting extends AbstractConfig {

    private short pace;

    private int distance;

    @Override
    public byte[] serialize() {
        // The big-endian layout is 0xAA, 0x01, the command byte, four zero bytes, two pace bytes
        // and four distance bytes, so 1+1+1+4+2+4 = 13. Changing a field width means changing the
        // allocate size with it.
        byte[] bytes = ByteBuffer.allocate(13).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0xAA)
                .put((byte) 0x01)
                .put((byte) Command.PUSH_SPORTS_INFO.getCommndValue())
                .putInt(0)
                .putShort(pace)
                .putInt(distance)
                .array();
        return bytes;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

    public short getPace() {
        return pace;
    }

    public int getDistance() {
        return distance;
    }

    public void setPace(short pace) {
        this.pace = pace;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }
}
