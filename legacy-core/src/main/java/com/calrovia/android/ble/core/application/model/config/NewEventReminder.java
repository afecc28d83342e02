/*
 * Extends EventReminder with a type byte and serializes it for the new-event-reminder command. The
 * frame holds a fixed 1, the index, the type, a length-prefixed content string, the enable flag,
 * hour, minute, the repeat-day byte and four vibration bytes. Inherited getters supply every value
 * except type.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.application.model.enums.Day;
import com.calrovia.android.ble.core.util.StringUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class NewEventReminder extends EventReminder {

    /**
     * 类型
     */
    private int type;
    @Override
    public ByteBuffer createBuffer() {
        // Content is trimmed first. The length byte and the bytes written then both come from the
        // same shortened string.
        String content = StringUtils.trimWithByteLen(getContent(), 24);

        // Twelve fixed bytes come from four before the text and eight after it. The length byte is
        // the encoded byte count of the trimmed string, not its character count.
        final ByteBuffer buffer = ByteBuffer.allocate(8 + 4 + content.getBytes().length).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 1)
                .put((byte) getIndex())
                .put((byte) type)
                .put((byte) content.getBytes().length)
                .put(content.getBytes())
                .put((byte) (isEnable() ? 1 : 0))
                .put((byte) getHour())
                .put((byte) getMin())
                .put(Day.dayByte(getRepeatDays()))
                .put((byte) getVibrationMode().getValue())
                .put((byte) getVibrationDuration())
                .put((byte) getVibrationLevel())
                .put((byte) getVibrationLevel1());

        return buffer;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns null, so there are no default reminders.
        return null;
    }

    @Override
    public Command getCommand() {
        return  com.calrovia.android.ble.core.command.Command.NEW_EVENT_REMINDER;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
