/*
 * Decodes a battery report into a state byte and a voltage and stamps it with the current time. It
 * can then turn the voltage into an estimated percentage, using full and empty voltages chosen per
 * product.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.util.HexUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import java.util.List;

/**
 * 电池信息
 *
 */
public class BatteryInfo extends AbstractMeasureData {

    /**
     * Raw byte at offset 6 of the payload, from 0 to 255.
     */
    private int state;
    /**
     * 电池的电压
     */
    private float voltage = -1;

    /**
     * 电池百分比，警告，这里是估计值
     */
    private int batteryPercent = -1;

    @Override
    public void decode(byte[] value) {
        try {
            // Offset 6 holds the state and offsets 7 and 8 a 16-bit value divided by 1000, so 3900
            // gives 3.9. A failed read is swallowed: fields read before it keep their new values,
            // and voltage otherwise stays at its earlier value, -1 on a new instance.
            int startIndex = 6;
            if (value.length > startIndex) {
                state = value[startIndex] & 0xff;

                voltage = HexUtils.toShort(new byte[]{value[startIndex + 1], value[startIndex + 2]}) / 1000.0f;
            }
        } catch (Exception e) {
            // ignore
        }
        // utc is the time of decoding, not a time sent by the device.
        this.utc = (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * 解析剩余电量百分比（警告：这里是估计值）
     *
     * @param productName    产品名称
     * @param firmwareVersion 固件版本号
     */
    public void decodeBatteryPercent(String productName, String firmwareVersion) {

        // 满电压值
        float fullVoltage = 4.1f;
        // 空电压值
        float emptyVoltage = 3.6f;

        // Names containing "407" or "410" use a 3.0 to 2.1 V range. "405" keeps 4.1 V as full and
        // sets empty to 3.64 V when the firmware text after its first character compares at or
        // below "59", for example "A58". Otherwise, for example "A60", it uses 3.55 V.
        if (productName.contains("407") || productName.contains("410")) {
            fullVoltage = 3.0f;
            emptyVoltage = 2.1f;
        } else if (productName.contains("405") && 2 <= firmwareVersion.length()) {
            if (firmwareVersion.substring(1).compareTo("59") <= 0) {
                emptyVoltage = 3.64f;
            } else {
                emptyVoltage = 3.55f;
            }
        }
        batteryPercent = calculateBatteryPercent(voltage, fullVoltage, emptyVoltage);
    }

    /**
     * The percentage is linear between empty and full and rounded up: 2.5 V on 3.0/2.1 gives
     * 0.4/0.9*100 = 44.4, so 45. At or below empty the result is 0, so the unset voltage of -1
     * gives 0.
     */
    private int calculateBatteryPercent(float voltage, float fullVoltage, float emptyVoltage) {
        if (voltage <= emptyVoltage) {
            return 0;
        }

        if (voltage < fullVoltage) {
            return (int) Math.ceil((voltage - emptyVoltage) / (fullVoltage - emptyVoltage) * 100f);
        }

        return 100;
    }

    @Override
    public List<Command> getCommand() {
        return null;
    }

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
        return "BatteryInfo(state=" + this.getState() + ", voltage=" + this.getVoltage() + ", batteryPercent=" + this.getBatteryPercent() + ")";
    }
}
