/*
 * Parses one blood-pressure record into public fields by reading a big-endian buffer in wire
 * order. The order is a 16-bit record count, a 32-bit flag word, systolic, diastolic and mean
 * pressure, and a 16-bit status word, followed by an optional pulse rate, user number and
 * timestamp. Bits of the flag word say which optional fields are present and which status bits are
 * copied. The timestamp counts seconds from 2010-01-01 00:00:00 and goes through utcToDateString
 * and stringToUTC into epoch milliseconds before a range check.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.bloodpressure.a6.A6Command;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class BloodPressureMeasureData extends AbstractMeasureData implements Serializable {

    public int bpMeasureInfoCount;

    /**
     * Bit 0 of the flag word, so it is 0 or 1 after decode.
     */
    public int unit;

    /**
     * Stays 0 on a new instance unless bit 2 of the flag word adds the user-number byte.
     */
    private int userNo;

    public boolean reBind;

    public boolean hsd;

    /**
     * timeZone and timeStamp come from bits 8 and 9 of the flag word; they record only that a bit
     * was set and carry no time value.
     */
    public boolean timeZone;

    public boolean timeStamp;

    public int systolic;

    public int diastolic;

    public int meanPressure;

    public boolean bodyMovement;

    public boolean cuffFit;

    public boolean irregularPulse;

    public boolean pulseOut;

    public boolean measurementPosition;

    public int pulseRate;

    @Override
    public void decode(byte[] value) {
        if (value == null && value.length < 14) {
            return;
        }

        // Every get advances the position, so the reads below must keep wire order; the fields up
        // to and including the status word take 2+4+2+2+2+2 = 14 bytes.
        ByteBuffer byteBuffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN);
        this.bpMeasureInfoCount = byteBuffer.getShort();

        // In the flag word, bit 0 is the unit, bits 1 to 3 announce the optional pulse rate, user
        // number and timestamp, and bits 4 to 7 enable the body movement, cuff fit, irregular
        // pulse and position bits of the status word.
        int mark = byteBuffer.getInt();

        this.unit = (mark >> 0) & 0x1;
        boolean hasPulseRate = ((mark >> 1) & 0x1) == 1 ? true : false;
        boolean hasUserNo = ((mark >> 2) & 0x1) == 1 ? true : false;
        boolean hasUtc = ((mark >> 3) & 0x1) == 1 ? true : false;
        boolean hasBodyMovement = ((mark >> 4) & 0x1) == 1 ? true : false;
        boolean hasCuffFit = ((mark >> 5) & 0x1) == 1 ? true : false;
        boolean hasIrregularPulse = ((mark >> 6) & 0x1) == 1 ? true : false;
        boolean hasMeasurementPosition = ((mark >> 7) & 0x1) == 1 ? true : false;

        this.timeZone = ((mark >> 8) & 0x1) == 1 ? true : false;
        this.timeStamp = ((mark >> 9) & 0x1) == 1 ? true : false;

        this.systolic = byteBuffer.getShort();
        this.diastolic = byteBuffer.getShort();
        this.meanPressure = byteBuffer.getShort();

        short pulseWave = byteBuffer.getShort();

        // A gated status bit is copied only when its flag is set; otherwise the field keeps its
        // earlier value, which is false on a new instance.
        if (hasBodyMovement) {
            this.bodyMovement = ((pulseWave >> 0) & 0x1) == 1 ? true : false;
        }

        if (hasCuffFit) {
            this.cuffFit = ((pulseWave >> 1) & 0x1) == 1 ? true : false;
        }

        if (hasIrregularPulse) {
            this.irregularPulse = ((pulseWave >> 2) & 0x1) == 1 ? true : false;
        }

        // Pulse-out, reBind and hsd come from bits 3, 5 and 6 with no enabling flag.
        this.pulseOut = ((pulseWave >> 3) & 0x1) == 1 ? true : false;

        if (hasMeasurementPosition) {
            this.measurementPosition = ((pulseWave >> 4) & 0x1) == 1 ? true : false;
        }

        this.reBind = ((pulseWave >> 5) & 0x1) == 1 ? true : false;
        this.hsd = ((pulseWave >> 6) & 0x1) == 1 ? true : false;

        // The optional fields follow in this order, so an absent one moves the later ones forward
        // in the buffer.
        if (hasPulseRate) {
            this.pulseRate = byteBuffer.getShort();
        }

        if (hasUserNo) {
            // Java bytes are signed, so 256 is added to negatives: 0xC8 reads as -56 and becomes
            // 200.
            this.userNo = byteBuffer.get();
            if (this.userNo < 0) {
                this.userNo = this.userNo + 256;
            }
        }

        if (hasUtc) {
            // The device seconds are formatted as an Asia/Shanghai date string, then parsed back
            // into epoch milliseconds.
            long timerStamp = stringToUTC(utcToDateString(byteBuffer.getInt()));
            // The time is kept only if it is not in the future and is at most 365 days
            // (31,536,000,000 ms) old; otherwise utc becomes the current time in seconds.
            if ((timerStamp > System.currentTimeMillis())
                    || (System.currentTimeMillis() - timerStamp > 365 * 24 * 60 * 60 * 1000L)) {
                this.utc = (int) (System.currentTimeMillis() / 1000);
            } else {
                this.utc = (int) (timerStamp / 1000);
            }
        }

        // 如果收发压都是 0，那么不处理
        if (this.diastolic == 0 && this.systolic == 0) {
            // Thrown after every field is filled, so the instance already holds the decoded values
            // with both pressures at 0.
            throw new IllegalStateException("收到一笔无效的血压测量数据，自动过滤");
        }
    }

    /**
     * stringToDate sets no explicit zone, so the string is read in the JVM default time zone.
     */
    private static long stringToUTC(String date) {
        return stringToDate(date).getTime();
    }

    /**
     * Example: time 86400 gives "2010-01-02 00:00:00", one day after the base, with both the base
     * and the result in Asia/Shanghai.
     */
    private static String utcToDateString(int time) {
        String timeZoneID = "Asia/Shanghai";
        String startYearTime = "2010-01-01 00:00:00";
        String dateStr = "";

        TimeZone tz = TimeZone.getTimeZone(timeZoneID);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        formatter.setTimeZone(tz);
        Date starTime = null;
        try {
            starTime = formatter.parse(startYearTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTimeInMillis(starTime.getTime() + time * 1000L);

        dateStr = formatter.format(calendar.getTime());

        return dateStr;

    }

    /**
     * Returns null when the text does not match yyyy-MM-dd HH:mm:ss, since the ParseException is
     * only printed.
     */
    private static Date stringToDate(String strDate) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date strtodate = null;
        try {
            strtodate = formatter.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return strtodate;
    }

    @Override
    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(A6Command.BP_MEASURE_DATA);
    }

    public int getBpMeasureInfoCount() {
        return bpMeasureInfoCount;
    }

    public int getUnit() {
        return unit;
    }

    public int getUserNo() {
        return userNo;
    }

    public boolean isTimeZone() {
        return timeZone;
    }

    public boolean isTimeStamp() {
        return timeStamp;
    }

    public int getSystolic() {
        return systolic;
    }

    public int getDiastolic() {
        return diastolic;
    }

    public int getMeanPressure() {
        return meanPressure;
    }

    public boolean isBodyMovement() {
        return bodyMovement;
    }

    public boolean isCuffFit() {
        return cuffFit;
    }

    public boolean isIrregularPulse() {
        return irregularPulse;
    }

    public boolean isPulseOut() {
        return pulseOut;
    }

    public boolean isMeasurementPosition() {
        return measurementPosition;
    }

    public boolean isReBind() {
        return reBind;
    }

    public boolean isHsd() {
        return hsd;
    }

    public int getPulseRate() {
        return pulseRate;
    }

    public void setBpMeasureInfoCount(int bpMeasureInfoCount) {
        this.bpMeasureInfoCount = bpMeasureInfoCount;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setUserNo(int userNo) {
        this.userNo = userNo;
    }

    public void setTimeZone(boolean timeZone) {
        this.timeZone = timeZone;
    }

    public void setTimeStamp(boolean timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setSystolic(int systolic) {
        this.systolic = systolic;
    }

    public void setDiastolic(int diastolic) {
        this.diastolic = diastolic;
    }

    public void setMeanPressure(int meanPressure) {
        this.meanPressure = meanPressure;
    }

    public void setBodyMovement(boolean bodyMovement) {
        this.bodyMovement = bodyMovement;
    }

    public void setCuffFit(boolean cuffFit) {
        this.cuffFit = cuffFit;
    }

    public void setIrregularPulse(boolean irregularPulse) {
        this.irregularPulse = irregularPulse;
    }

    public void setPulseOut(boolean pulseOut) {
        this.pulseOut = pulseOut;
    }

    public void setMeasurementPosition(boolean measurementPosition) {
        this.measurementPosition = measurementPosition;
    }

    public void setReBind(boolean reBind) {
        this.reBind = reBind;
    }

    public void setHsd(boolean hsd) {
        this.hsd = hsd;
    }

    public void setPulseRate(int pulseRate) {
        this.pulseRate = pulseRate;
    }
}
