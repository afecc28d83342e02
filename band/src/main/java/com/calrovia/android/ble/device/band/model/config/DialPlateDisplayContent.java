/*
 * Chooses which items the watch face shows and encodes the choice as a TLV value. Ten boolean
 * flags, set one by one through setters, are packed by getValue into a two-byte bit mask. getType
 * names the TLV type the value is sent under.
 */
package com.calrovia.android.ble.device.band.model.config;

import com.calrovia.android.ble.core.utils.DataUtils;

/**
 * 表盘显示内容
 */
public class DialPlateDisplayContent extends TLVConfig {
    /**
     * 是否显示具体时间
     */
    private boolean displayTime;
    /**
     * 是否显示连接状态
     */
    private boolean displayConnectStatus;
    /**
     * 是否显示电量
     */
    private boolean displayBattery;
    /**
     * 是否显示步数
     */
    private boolean displayStep;
    /**
     * 是否显示日期
     */
    private boolean displayDate;
    /**
     * 是否显示星期几
     */
    private boolean displayWeek;
    /**
     * 是否显示月份
     */
    private boolean displayMonth;
    /**
     * 是否显示心率
     */
    private boolean displayHeartRate;
    /**
     * 是否显示运动时间
     */
    private boolean displaySportTime;
    /**
     * 是否显示站立时间
     */
    private boolean displayStandUpTime;

    /**
     * Bit positions, lowest first: time 0, connect status 1, battery 2, step 3, date 4, week 5,
     * month 6, heart rate 7, sport time 8, stand-up time 9. Bits 10 to 15 stay zero. For example,
     * time, battery and heart rate give 1 + 4 + 128 = 133, or 0x0085.
     */
    @Override
    protected byte[] getValue() {
        // Starts at zero, so every flag left false leaves its bit clear, and all flags false yield
        // 0.
        int value = 0x00;
        if (displayTime) {
            value |= (1);
        }
        if (displayConnectStatus) {
            value |= (1 << 1);
        }
        if (displayBattery) {
            value |= (1 << 2);
        }
        if (displayStep) {
            value |= (1 << 3);
        }
        if (displayDate) {
            value |= (1 << 4);
        }
        if (displayWeek) {
            value |= (1 << 5);
        }
        if (displayMonth) {
            value |= (1 << 6);
        }
        if (displayHeartRate) {
            value |= (1 << 7);
        }
        // Bits 8 and 9 lie above the low byte, which is why the mask needs two bytes rather than
        // one.
        if (displaySportTime) {
            value |= (1 << 8);
        }
        if (displayStandUpTime) {
            value |= (1 << 9);
        }
        // The cast to short loses nothing, since the highest bit used is 9 and the maximum value
        // is 0x03FF, or 1023. The order of the two bytes is set by DataUtils.to2Bytes.
        return DataUtils.to2Bytes((short) value);
    }

    @Override
    public Type getType() {
        // Identifies this entry among the TLV types, so the device knows how to read the two-byte
        // mask.
        return Type.DIAL_PLATE_DISPLAY;
    }

    public void setDisplayTime(boolean displayTime) {
        this.displayTime = displayTime;
    }

    public void setDisplayConnectStatus(boolean displayConnectStatus) {
        this.displayConnectStatus = displayConnectStatus;
    }

    public void setDisplayBattery(boolean displayBattery) {
        this.displayBattery = displayBattery;
    }

    public void setDisplayStep(boolean displayStep) {
        this.displayStep = displayStep;
    }

    public void setDisplayDate(boolean displayDate) {
        this.displayDate = displayDate;
    }

    public void setDisplayWeek(boolean displayWeek) {
        this.displayWeek = displayWeek;
    }

    public void setDisplayMonth(boolean displayMonth) {
        this.displayMonth = displayMonth;
    }

    public void setDisplayHeartRate(boolean displayHeartRate) {
        this.displayHeartRate = displayHeartRate;
    }

    public void setDisplaySportTime(boolean displaySportTime) {
        this.displaySportTime = displaySportTime;
    }

    public void setDisplayStandUpTime(boolean displayStandUpTime) {
        this.displayStandUpTime = displayStandUpTime;
    }

    public boolean isDisplayTime() {
        return displayTime;
    }

    public boolean isDisplayConnectStatus() {
        return displayConnectStatus;
    }

    public boolean isDisplayBattery() {
        return displayBattery;
    }

    public boolean isDisplayStep() {
        return displayStep;
    }

    public boolean isDisplayDate() {
        return displayDate;
    }

    public boolean isDisplayWeek() {
        return displayWeek;
    }

    public boolean isDisplayMonth() {
        return displayMonth;
    }

    public boolean isDisplayHeartRate() {
        return displayHeartRate;
    }

    public boolean isDisplaySportTime() {
        return displaySportTime;
    }

    public boolean isDisplayStandUpTime() {
        return displayStandUpTime;
    }
}
