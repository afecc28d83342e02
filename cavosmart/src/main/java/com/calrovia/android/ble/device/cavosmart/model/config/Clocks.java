/*
 * Encodes a list of alarms into one payload for the clock command, five bytes per alarm. Each
 * alarm becomes a packed int of today's date plus its hour, minute and index, followed by one
 * repeat-day byte from Day.dayByte. The alarms are plain Clock holders passed in through
 * setClocks. defaultValue installs an empty list, which yields a zero-length buffer.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.model.enums.Day;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class Clocks extends AbstractConfig {

    private List<Clock> clocks;

    @Override
    public ByteBuffer createBuffer() {
        // Each alarm takes exactly one int and one byte, so this size must change if the per-alarm
        // layout does.
        ByteBuffer buffer = ByteBuffer.allocate(clocks.size() * 5);

        Stream.of(clocks).forEach(item -> {
            // A new Calendar for each alarm stamps every entry with the current date in the
            // default time zone; only hour, minute and index come from the alarm.
            Calendar calendar = Calendar.getInstance();
            // From high bits to low: year offset from 2000, month, day, hour, minute, index, then
            // three zero bits. Each value is masked, so out-of-range input wraps; index 9 is sent
            // as 1. Month adds 1 first because Calendar months start at 0 and + binds tighter than
            // &. Hour 7, minute 30, index 2 fill the low bits as 28672 + 1920 + 16 = 30608.
            buffer.putInt(
                    ((calendar.get(Calendar.YEAR) - 2000) & 0x3F) << 26    // 年2000开始计算，6bit
                            | (calendar.get(Calendar.MONTH) + 1 & 0x0F) << 22    // 月，4bit
                            | (calendar.get(Calendar.DAY_OF_MONTH) & 0x1F) << 17 // 日，5bit
                            | (item.hour & 0x1F) << 12                            // 时，5bit
                            | (item.minute & 0x3F) << 6                            // 分，6bit
                            | (item.index & 0x07) << 3                               // 闹钟序号，3bit
                            | 0x00                                                    // 预留，3bit
            )
                    .put(
                            Day.dayByte(item.repeatDays));                             // 重复日期
        });

        return buffer;
    }

    public List<? extends AbstractConfig> defaultValue() {
        this.clocks = Collections.emptyList();
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        return CavoCommand.CLOCK;
    }

    public List<Clock> getClocks() {
        return clocks;
    }

    public void setClocks(List<Clock> clocks) {
        this.clocks = clocks;
    }

    public static class Clock {

        /**
         * 闹钟序号
         */
        int index;
        /**
         * 时
         */
        int hour;
        /**
         * 分
         */
        int minute;
        private List<Day> repeatDays;

        public int getIndex() {
            return index;
        }

        public int getHour() {
            return hour;
        }

        public int getMinute() {
            return minute;
        }

        public List<Day> getRepeatDays() {
            return repeatDays;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setHour(int hour) {
            this.hour = hour;
        }

        public void setMinute(int minute) {
            this.minute = minute;
        }

        public void setRepeatDays(List<Day> repeatDays) {
            this.repeatDays = repeatDays;
        }
    }


}
