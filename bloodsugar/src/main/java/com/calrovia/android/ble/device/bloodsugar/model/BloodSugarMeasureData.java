/*
 * Decodes one glucose reading from a meter frame and picks the byte layout by the inherited
 * command. A real-time frame gives screen state, glucose, sample and error code. Any other command
 * is read as a stored record with a timestamp and meal state.
 */
package com.calrovia.android.ble.device.bloodsugar.model;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.bloodsugar.protocol.BloodSugarCommand;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class BloodSugarMeasureData extends AbstractMeasureData {
    private State state;
    private double glucose;
    private int dinnerState;
    private int errCode;
    private int sample;

    public List<MeasureCommand> getCommand() {
        return null;
    }

    @Override
    public void decode(byte[] dataBytes) {
        ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
        if (command == BloodSugarCommand.REAL_TIME_DATA) {
            state = State.fromCmd(UnsignedBytes.toInt(buffer.get()));
            // Glucose comes as two bytes, the first times 100 plus the second, so bytes 5 and 60
            // give 560, and 56.0 when the device unit is 34.
            glucose = buffer.get() * 100 + buffer.get();
            if(deviceInfo.getUnit() == 34){
                glucose = glucose/10;
            }
            sample = buffer.get();
            errCode = buffer.get();
        } else {
            byte year = buffer.get();
            byte month = buffer.get();
            byte day = buffer.get();
            byte hour = buffer.get();
            byte minute = buffer.get();
            Calendar calendar = Calendar.getInstance();
            // The year byte counts from 2000 and Calendar months start at zero, so bytes 24 and 3
            // mean March 2024 in the local time zone.
            calendar.set((2000 + year), month - 1, day, hour, minute, 0);
            // 时间转换成int值,单位秒
            this.utc = (int) (calendar.getTimeInMillis() / 1000);
            glucose = buffer.get() * 100 + buffer.get();
            if(deviceInfo.getUnit() == 34){
                glucose = glucose/10;
            }
            dinnerState = buffer.get();
            sample = buffer.get();
            this.id = "history_data";
        }
    }
}
