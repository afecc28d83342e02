package com.calrovia.android.ble.core.application.model.config;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.util.ListUtils;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class Page extends AbstractConfig {

    List<PageType> pageTypes;

    @Override
    public ByteBuffer createBuffer() {
        // One count byte followed by one byte per page, in list order. Duplicates are written as
        // given. More than 255 entries wraps the count byte while all entries are still written. A
        // null list or element throws NullPointerException.
        final ByteBuffer byteBuffer = ByteBuffer.allocate(1 + pageTypes.size()).order(ByteOrder.BIG_ENDIAN)
                .put((byte) pageTypes.size());
        Stream.of(pageTypes).map(PageType::getCommand).forEach(pageType -> {
            byteBuffer.put((byte) pageType.intValue());
        });

        return byteBuffer;
    }

    @Override
    public Command getCommand() {
        return com.calrovia.android.ble.core.command.Command.PUSH_PAGE_CUSTOM;
    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        // Replaces pageTypes on this instance, then returns it as the single default of nine
        // pages.
        pageTypes = ListUtils.newArrayList(PageType.ALIPAY, PageType.STEP, PageType.HEARTRATE,
                PageType.AEROBICS_RUN_12MINS, PageType.RUNNING, PageType.WALKING, PageType.CYCLING,
                PageType.WEATHER, PageType.STOPWATCH);
        return ListUtils.newArrayList(this);
    }

    public List<PageType> getPageTypes() {
        return pageTypes;
    }

    public void setPageTypes(List<PageType> pageTypes) {
        this.pageTypes = pageTypes;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Page)) {
            return false;
        }
        Page other = (Page) o;
        if (!other.canEqual(this)) {
            return false;
        }
        List<PageType> thisPageTypes = getPageTypes();
        List<PageType> otherPageTypes = other.getPageTypes();
        // Equality and hashCode depend only on pageTypes, including their order. canEqual keeps
        // the check symmetric if a subclass narrows it.
        return thisPageTypes == null ? otherPageTypes == null : thisPageTypes.equals(otherPageTypes);
    }

    protected boolean canEqual(Object other) {
        return other instanceof Page;
    }

    @Override
    public int hashCode() {
        final int prime = 59;
        int result = 1;
        List<PageType> thisPageTypes = getPageTypes();
        result = result * prime + (thisPageTypes == null ? 43 : thisPageTypes.hashCode());
        return result;
    }

    /**
     * The wire byte is the command value, not the ordinal. Reordering constants is harmless, but
     * changing a number changes what the device receives.
     */
    public enum PageType {
        TIME(0),
        STEP(1),
        CALORIE(2),
        DISTANCE(3),
        HEARTRATE(4),
        RUNNING(5),
        WALKING(6),
        CYCLING(7),
        SWIMMING(8),
        BODY_BUILDING(9),
        CLIMBING(10),
        DAILY_DATA(11),
        STOPWATCH(12),
        WEATHER(13),
        BATTERY(14),
        TREADMILL(15),
        ELLIPTICAL(16),
        AEROBIC_WORKOUT(17),
        BASKETBALL(18),
        FOOTBALL(19),
        BADMINTON(20),
        VOLLEYBALL(21),
        PING_PONG(22),
        YOGA(23),
        GAMING(24),
        AEROBICS_RUN_12MINS(25),
        AEROBICS_WALK_6MINS(26),
        ALIPAY(27),
        FITNESSDANCE(28),
        TAIJI(29);

        private int command;

        public int getCommand() {
            return command;
        }

        PageType(int command) {
            this.command = command;
        }
    }
}
