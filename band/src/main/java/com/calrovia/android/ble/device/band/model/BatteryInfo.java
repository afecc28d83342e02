package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.utils.DataUtils;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class BatteryInfo extends AbstractMeasureData {

    private int state;

    private float voltage = -1f;

    private int batteryPercent = -1;

    @Override
    public void decode(byte[] data) {
        try {
            // State is byte 6 and voltage is bytes 7–8. A 7- or 8-byte frame carries only the state,
            // so voltage stays -1.
            if (data.length > 6) {
                this.state = 0xFF & data[6];
                if (data.length > 8) {
                byte[] v = {data[7], data[8]};
                // Raw millivolt-style value scaled to volts, e.g. 3900 → 3.9.
                this.voltage = DataUtils.toShort(v) / 1000f;
                }
            }
        } catch (Exception e) {
        }

        this.utc = (int) (System.currentTimeMillis() / 1000);
        // deviceInfo must already be set, since it is dereferenced here.
        decodeBatteryPercent(deviceInfo.getModelNumber(), deviceInfo.getSoftwareVersion());
    }

    public void decodeBatteryPercent(String modelNumber, String softwareVersion) {
        float ceil = 4.1f;
        float floor = 3.6f;
        if (modelNumber.contains("407") || modelNumber.contains("410")) {
            ceil = 3.0f;
            floor = 2.1f;
        } else if (modelNumber.contains("405") && softwareVersion.length() >= 2) {
            // Compares the version from its second character by length, then as a string, e.g.
            // "V59" → "59" ≤ "59" gives floor 3.64, and "V60" or "V100" gives 3.55.
            String ver = softwareVersion.substring(1);
            if (ver.length() < 2 || (ver.length() == 2 && ver.compareTo("59") <= 0)) {
                floor = 3.64f;
            } else {
                floor = 3.55f;
            }
        }
        batteryPercent = calculateBatteryPercent(this.voltage, ceil, floor);

    }

    private int calculateBatteryPercent(float voltage, float ceil, float floor) {
        // No voltage read (a frame without bytes 7–8): the percent stays unknown.
        if (voltage < 0) return -1;
        if (voltage <= floor) return 0;
        // Linear between floor and ceil, rounded up, e.g. 3.85 V with 3.6–4.1 → 50. Anything just
        // above the floor yields at least 1.
        return voltage < ceil ? (int) Math.ceil((voltage - floor) / (ceil - floor) * 100) : 100;
    }

    public List<MeasureCommand> getCommand() {
        return null;
    }
}
