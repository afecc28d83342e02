/*
 * Mutable, serializable holder for one battery reading: a state code, a voltage and a percentage.
 * Voltage and percentage start at -1 until a setter runs, so -1 can be read as "not reported".
 */
package com.calrovia.android.ble.core.application.model;

import java.io.Serializable;

/**
 * the class that indicate the battery status of device
 */
public class Battery implements Serializable {
    /**
     * Unlike the other two fields, state has no sentinel and starts at 0.
     */
    private int state;
    private float voltage = -1.0F;
    private int batteryPercent = -1;

    public int getState() {
        return state;
    }

    public float getVoltage() {
        return voltage;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setVoltage(float voltage) {
        this.voltage = voltage;
    }

    public void setBatteryPercent(int batteryPercent) {
        this.batteryPercent = batteryPercent;
    }

    @Override
    public String toString() {
        return "Battery(" +
                "state=" + getState() +
                ", voltage=" + getVoltage() +
                ", batteryPercent=" + getBatteryPercent() +
                ")";
    }
}
