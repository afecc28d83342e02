/*
 * Describes one numbered event reminder and serializes it into a variable-length big-endian
 * record, sent under PUSH_EVENT_REMINDER. createBuffer trims the text, builds a flag byte from the
 * switches, and sizes the buffer from the fixed fields, the text and one byte per enabled optional
 * field. It then writes the fields in a set order. Identity for equals and hashCode rests on index
 * alone, so two reminders with the same index count as the same reminder whatever their text or
 * time.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.application.model.enums.Day;
import com.calrovia.android.ble.core.application.model.enums.VibrationMode;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.serializer.DataType;
import com.calrovia.android.ble.core.util.StringUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.List;

@DataType(1)
public class EventReminder extends AbstractConfig {

    private int index;
    private String content;
    private boolean enable;
    private short hour;
    private short min;
    private List<Day> repeatDays;
    /**
     * Defaults to continuous vibration, so createBuffer works without an explicit mode. Setting it
     * to null would make createBuffer throw.
     */
    private VibrationMode vibrationMode = VibrationMode.CONTINUOUS_VIBRATION;
    private short vibrationDuration;
    private short vibrationLevel;
    private short vibrationLevel1;

    private boolean enableDelaySleep;
    private boolean enableLightAwake;

    private boolean delete;

    public EventReminder() {
    }

    @Override
    public ByteBuffer createBuffer() {
        // Shadows the field with a copy cut to at most 24 bytes by StringUtils.trimWithByteLen.
        // Both the length byte and the text written below use this trimmed value.
        String content = StringUtils.trimWithByteLen(this.content, 24);
        // One byte for each of the eleven fixed puts below: the leading 1, index, text length,
        // flag, hour, minute, repeat days, mode, duration and the two levels.
        int byteLength = 11;
        // Bit 0 is enable, bit 1 delay sleep, bit 2 light awake and bit 7 delete. For example,
        // enable plus light awake plus delete gives 1 | 4 | 128 = 133.
        int flag = 0;
        if (enable) {
            flag |= 1;
        }
        if (enableDelaySleep) {
            flag |= (1 << 1);
        }
        if (enableLightAwake) {
            flag |= (1 << 2);
        }
        if (delete) {
            flag |= 1 << 7;
        }
        // one extra byte for each optional field written below
        if (enableLightAwake) {
            byteLength++;
        }
        if (enableDelaySleep) {
            byteLength++;
        }
        // Example size: text "Hi" (2 bytes) with both optional switches on gives 11 + 2 + 2 = 15.
        // getBytes uses the platform default charset here and in the two puts that follow, so all
        // three calls yield the same byte count.
        ByteBuffer buffer = ByteBuffer.allocate(byteLength + content.getBytes().length)
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) 1)
                .put((byte) index)
                .put((byte) content.getBytes().length)
                .put(content.getBytes())
                .put((byte) flag);
        // The optional bytes come right after the flag and before the time. Delay sleep is written
        // first and light awake second, whatever order they were counted in above.
        if (enableDelaySleep) {
            buffer.put((byte) 15);
        }
        if (enableLightAwake) {
            buffer.put((byte) 10);
        }
        // The time and vibration fields follow the optional bytes, so their offset shifts by 0, 1
        // or 2.
        return buffer
                .put((byte) hour)
                .put((byte) min)
                .put(Day.dayByte(repeatDays))
                .put((byte) vibrationMode.getValue())
                .put((byte) vibrationDuration)
                .put((byte) vibrationLevel)
                .put((byte) vibrationLevel1)
                ;
    }


    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Returns an empty list, so there is no default reminder to push.
        return Collections.emptyList();
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_EVENT_REMINDER;
    }

    public int getIndex() {
        return index;
    }

    public String getContent() {
        return content;
    }

    public boolean isEnable() {
        return enable;
    }

    public short getHour() {
        return hour;
    }

    public short getMin() {
        return min;
    }

    public List<Day> getRepeatDays() {
        return repeatDays;
    }

    public VibrationMode getVibrationMode() {
        return vibrationMode;
    }

    public short getVibrationDuration() {
        return vibrationDuration;
    }

    public short getVibrationLevel() {
        return vibrationLevel;
    }

    public short getVibrationLevel1() {
        return vibrationLevel1;
    }

    public boolean isEnableDelaySleep() {
        return enableDelaySleep;
    }

    public boolean isEnableLightAwake() {
        return enableLightAwake;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setHour(short hour) {
        this.hour = hour;
    }

    public void setMin(short min) {
        this.min = min;
    }

    public void setRepeatDays(List<Day> repeatDays) {
        this.repeatDays = repeatDays;
    }

    public void setVibrationMode(VibrationMode vibrationMode) {
        this.vibrationMode = vibrationMode;
    }

    public void setVibrationDuration(short vibrationDuration) {
        this.vibrationDuration = vibrationDuration;
    }

    public void setVibrationLevel(short vibrationLevel) {
        this.vibrationLevel = vibrationLevel;
    }

    public void setVibrationLevel1(short vibrationLevel1) {
        this.vibrationLevel1 = vibrationLevel1;
    }

    public void setEnableDelaySleep(boolean enableDelaySleep) {
        this.enableDelaySleep = enableDelaySleep;
    }

    public void setEnableLightAwake(boolean enableLightAwake) {
        this.enableLightAwake = enableLightAwake;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EventReminder)) return false;
        final EventReminder other = (EventReminder) o;
        // canEqual lets a subclass that overrides it refuse equality with a plain EventReminder,
        // which keeps equals symmetric.
        if (!other.canEqual((Object) this)) return false;
        if (this.getIndex() != other.getIndex()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof EventReminder;
    }

    @Override
    public int hashCode() {
        // The hash is 59 + index; for example, index 3 gives 62. Like equals, it looks only at
        // index.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getIndex();
        return result;
    }
}
