/*
 * Packs ten on/off choices for what the watch face shows into a bit mask, which TLVConfig sends as
 * the value of the dial-plate display entry. Each flag owns one bit, from time in bit 0 up to
 * stand-up time in bit 9. The mask is rebuilt from the fields on each getValue call.
 */
package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.util.HexUtils;

/**
 * 表盘显示内容
 */
public class DialPlateDisplayContent extends TLVConfig {

    /**
     * All flags start false, so a fresh object sends a mask of 0.
     */
    private boolean displayTime;
    private boolean displayConnectStatus;
    private boolean displayBattery;
    private boolean displayStep;
    private boolean displayDate;
    private boolean displayWeek;
    private boolean displayMonth;
    private boolean displayHeartRate;
    private boolean displaySportTime;
    private boolean displayStandUpTime;

    @Override
    protected byte[] getValue() {
        // For example, setting time, battery and heart rate gives 0x01 | 0x04 | 0x80 = 0x85.
        int flag = 0;

        if(displayTime){
            flag|=0x01;
        }
        if(displayConnectStatus){
            flag|=0x02;
        }
        if(displayBattery){
            flag|=0x04;
        }
        if(displayStep){
            flag|=0x08;
        }
        if(displayDate){
            flag|=0x10;
        }
        if(displayWeek){
            flag|=0x20;
        }
        if(displayMonth){
            flag|=0x40;
        }
        if(displayHeartRate){
            flag|=0x80;
        }
        if(displaySportTime){
            // Bits 8 and 9 lie above the first byte; sport time and stand-up time together add
            // 0x300.
            flag|=0x100;
        }
        if(displayStandUpTime){
            flag|=0x200;
        }

        // HexUtils.to4Bytes turns the mask into the value bytes; only the low 10 bits can ever be
        // set.
        return HexUtils.to4Bytes(flag);
    }

    @Override
    public Type getType() {
        // The type tag paired with the value built above.
        return Type.DIAL_PLATE_DISPLAY;
    }

    /**
     * Setters only store the choice; nothing changes in the payload until getValue runs again.
     */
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

    /**
     * Getters report the stored choices, which may differ from what was last sent.
     */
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
