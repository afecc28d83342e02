/*
 * Builds the custom page-order payload for PUSH_PAGE_CUSTOM. The first byte packs the page count
 * with a type bit, and one byte per page follows in list order. defaultValue fills this instance
 * with a nine-page list and returns it as the only default. Each PageType carries the byte code
 * that is written for it.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 页面
 */
@Getter
@Setter
public class Page extends AbstractConfig {

    /**
     * 界面类型，写入首字节的最高位
     */
    int type = 0x00;

    /**
     * 界面参数
     */
    List<PageType> pageTypes;


    @Override
    public ByteBuffer createBuffer() {

        // The header is (count & 0x7f) | (type << 7), because << binds tighter than & and |. For
        // nine pages with type 0 it is 0x09, and with type 1 it is 0x89. pageTypes must be
        // non-null, and its size also sets the buffer length.
        ByteBuffer buffer = ByteBuffer.allocate(1 + pageTypes.size())
                .order(ByteOrder.BIG_ENDIAN)
                .put((byte) (pageTypes.size() & 0x7f | type << 7));

        // Pages are written in list order, so the order of pageTypes is the order sent.
        Stream.of(pageTypes)
                .map(PageType::getCommand)
                .forEach(command -> buffer.put((byte)(command.intValue() & 0xff)));

        return buffer;
    }

    @Override
    public MeasureCommand getCommand() {
        return BandCommand.PUSH_PAGE_CUSTOM;
    }

    /**
     * Replaces pageTypes on this instance before returning it, so an earlier list set on the same
     * object is lost.
     */
    public List<? extends AbstractConfig> defaultValue() {

        pageTypes = ArrayListUtil.newArrayList(PageType.ALIPAY,
                PageType.STEP,
                PageType.HEARTRATE,
                PageType.AEROBICS_RUN_12MINS,
                PageType.RUNNING,
                PageType.WALKING,
                PageType.CYCLING,
                PageType.WEATHER,
                PageType.STOPWATCH);

        return ArrayListUtil.newArrayList(this);
    }

    /**
     * All Page objects compare equal because only the constant command is checked.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Page page = (Page) o;
        return getCommand() != null ? getCommand().equals(page.getCommand()) : page.getCommand() == null;
    }

    @Override
    public int hashCode() {
        return getCommand() != null ? getCommand().hashCode() : 0;
    }

    /**
     * 界面类型
     */
    public enum PageType {

        /**
         * Codes 0x00 to 0x1D cover the first group of entries.
         */
        TIME(0x00),
        STEP(0x01),
        CALORIE(0x02),
        DISTANCE(0x03),
        HEARTRATE(0x04),
        RUNNING(0x05),
        WALKING(0x06),
        CYCLING(0x07),
        SWIMMING(0x08),
        BODY_BUILDING(0x09),
        CLIMBING(0x0A),
        DAILY_DATA(0x0B),
        STOPWATCH(0x0C),
        WEATHER(0x0D),
        BATTERY(0x0E),
        TREADMILL(0x0F),

        ELLIPTICAL(0x10),
        AEROBIC_WORKOUT(0x11),
        BASKETBALL(0x12),
        FOOTBALL(0x13),
        BADMINTON(0x14),
        VOLLEYBALL(0x15),
        PING_PONG(0x16),
        YOGA(0x17),
        GAMING(0x18),
        AEROBICS_RUN_12MINS(0x19),
        AEROBICS_WALK_6MINS(0x1A),
        ALIPAY(0x1B),

        FITNESSDANCE(0x1C),
        TAIJI(0x1D),

        /** 日常数据 */
        TODAY_ACTIVITY(0x00),
        TODAY_SLEEP(0x01),
        TODAY_HEART_RATE(0x02),
        TODAY_WEATHER(0x03),
        MUSIC(0x04),


        ;

        private int command;

        PageType(int command) {
            this.command = command;
        }

        public int getCommand() {
            return command;
        }
    }
}
