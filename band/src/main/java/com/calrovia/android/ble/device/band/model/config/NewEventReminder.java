/*
 * Builds the newer event-reminder payload under NEW_EVENT_REMINDER. It reuses the fields of
 * EventReminder and adds a reminder type written right after the index. The content text is passed
 * through StringUtils.trimWithByteLen with 24 before it is encoded. Equality combines the
 * superclass check with type.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.utils.StringUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.Day;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * 新版事件提醒
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
public class NewEventReminder extends EventReminder {

    /** 提醒类型 */
    private int type;

    /**
     * The buffer is sized from the trimmed string, so the length byte and the bytes written always
     * match the allocation.
     */
    @Override
    public ByteBuffer createBuffer() {
        String content = StringUtils.trimWithByteLen(this.getContent(), 24);

        // Counting a single byte for Day.dayByte, there are 12 fixed bytes around the content.
        // These are the leading 0x01, index, type, the length, enable, hour, minute, the repeat
        // days and four vibration bytes. A 10-byte content string therefore needs 22 bytes. Enable
        // is sent as 0x01 or 0x00.
        return ByteBuffer.allocate(12 + content.getBytes().length)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte)(0x01))
                .put((byte)this.getIndex())
                .put((byte)type)
                .put((byte)content.getBytes().length)
                .put(content.getBytes())
                .put((byte)(this.isEnable() ? 0x01 : 0x00))
                .put((byte)this.getHour())
                .put((byte)this.getMin())
                .put(Day.dayByte(this.getRepeatDays()))
                .put((byte)this.getVibrationMode().getValue())
                .put((byte)this.getVibrationDuration())
                .put((byte)this.getVibrationLevel())
                .put((byte)this.getVibrationLevel1());
    }

    /**
     * Overrides the parent's default with null, so this reminder type supplies no default list.
     */
    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.NEW_EVENT_REMINDER;
    }
}
