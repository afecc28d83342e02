/*
 * Builds the payload a band receives to create, update or delete one event reminder, sent under
 * the push-event-reminder command. createBuffer reads every field on each call, so setters may run
 * in any order before it. Equality and hashing look only at index, so two reminders with the same
 * index count as the same reminder whatever their text or time.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.utils.StringUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.Day;
import com.calrovia.android.ble.device.band.model.enums.VibrationMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/**
 * @desc 事件提醒
 */
@Getter
@Setter
@EqualsAndHashCode(of = "index", callSuper = false)
@DataType(1)
public class EventReminder extends AbstractConfig {

    /**
     * Slot number sent as one byte; values above 255 keep only their low 8 bits.
     */
    private int index;
    private String content;
    private boolean enable;
    private short hour;
    private short min;
    /* 重复事件 */
    private List<Day> repeatDays;
    /*震动模式*/
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    /*震动持续时间*/
    private short vibrationDuration;
    /*震动间隔*/
    private short vibrationLevel;
    /*震动次数*/
    private short vibrationLevel1;
    /* 弹窗规则 */
    private boolean enableDelaySleep;
    private boolean enableLightAwake;


    /*是否为删除事件提醒*/
    private boolean delete;

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_EVENT_REMINDER;
    }

    @Override
    public ByteBuffer createBuffer() {
        String trimmedContent = StringUtils.trimWithByteLen(content, 24);
        int flags = 0x00;
        // 0x0B counts the fixed bytes around the text, and each enabled popup rule adds one more.
        // For content "Hi" with enable and delay-sleep on: flags 0x03, length 12, buffer 14.
        int length = 0x0B;
        if (enable) {
            flags += 0x01;
        }
        if (enableDelaySleep) {
            flags += 0x02;
        }
        if (enableLightAwake) {
            flags += 0x04;
        }
        if (delete) {
            flags += 0x80;
        }
        if (enableLightAwake) {
            length++;
        }
        if (enableDelaySleep) {
            length++;
        }
        // The content length is the byte count of the trimmed string, so the length field matches
        // the text bytes that follow it.
        ByteBuffer buffer = ByteBuffer.allocate(length + trimmedContent.getBytes().length)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0x01)
                .put((byte) index)
                .put((byte) trimmedContent.getBytes().length)
                .put(trimmedContent.getBytes())
                .put((byte) flags);
        // The extra bytes follow the flags in this order, delay-sleep first, and match the flag
        // bits set above.
        if (enableDelaySleep) {
            buffer.put((byte) 0x0F);
        }
        if (enableLightAwake) {
            buffer.put((byte) 0x0A);
        }
        return buffer
                .put((byte) hour)
                .put((byte) min)
                .put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1);
    }

    public List<? extends AbstractConfig> defaultValue() {
        return Collections.emptyList();
    }

}
