/*
 * Decodes one weight-scale measurement frame into this model and reports the single command it
 * belongs to. decode reads the payload big-endian in a fixed order: a record count, a 32-bit flag
 * word, the weight, then optional fields. Each optional field is present only when its flag bit is
 * set, so the bit checks must follow the payload order. decode never writes the serial, unit or
 * battery, so those are set only through the setters, and getCommand reports the A6 weight-data
 * command for this model.
 */
package com.calrovia.android.ble.device.fatscale.model;

import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.device.fatscale.a6.A6Command;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class WeightMeasureData extends AbstractMeasureData implements Serializable {

    private String          deviceSn;
    /**
     * Starts as "kg"; decode does not change it.
     */
    private String          deviceSelectedUnit = "kg";
    private double          weight;                         // weight value
    private String          date;
    private double        resistance50K;                  //阻抗测量时
    private int    battery;
    private int    remainCount;
    private int     timeZone;
    private int          heartRate;
    private int          deviceUserNo;
    /**
     * Set from bit 15 of the flag word on each decode.
     */
    private boolean      isProcessingData   = false;


    @Override
    public void decode(byte[] reverseData) {
        ByteBuffer buffer = ByteBuffer.wrap(reverseData).order(ByteOrder.BIG_ENDIAN);
        // Signed 16-bit read of the first two bytes of the frame.
        remainCount = buffer.getShort();
        int flags = buffer.getInt();
        // The low two bits are only logged; bit 15 is not a field but the processing flag.
        int status = flags & 0x03;
        int processingFlag = (flags>>15)&0x01;
        isProcessingData = (processingFlag==1)?true:false;
        // The raw value is in hundredths, so raw 6543 becomes 65.43.
        weight=buffer.getShort() * 0.01;


        Log.i("WeightMeasureData:"+remainCount + ":" + isProcessingData+":"+status);
        // Bits 2 to 17, except 15, each add one field in this order; skipping a read when its bit
        // is set would shift every later field.
        if (((flags >> 2) & 0x01)==1){
            deviceUserNo = UnsignedBytes.toInt(buffer.get());
        }
        if (((flags >> 3) & 0x01)==1){
            // Four-byte value stored into utc, which this class does not declare.
            utc = buffer.getInt();
        }
        if (((flags >> 4) & 0x01)==1){
            timeZone = UnsignedBytes.toInt(buffer.get());
        }
        if (((flags >> 5) & 0x01)==1){
            // The year is two bytes and the rest one unsigned byte each; nothing is zero-padded,
            // so month 3, day 7 and 9:05:00 give "...-3-7 9:5:0".
            int year = buffer.getShort();
            int month = UnsignedBytes.toInt(buffer.get());
            int day = UnsignedBytes.toInt(buffer.get());
            int hour = UnsignedBytes.toInt(buffer.get());
            int minute = UnsignedBytes.toInt(buffer.get());
            int seconds = UnsignedBytes.toInt(buffer.get());

            date = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + seconds;
        }
        // fields this model does not keep are read and skipped
        if (((flags >> 6) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 7) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 8) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 9) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 10) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 11) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 12) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 13) & 0x01)==1){
            buffer.getShort();
        }
        if (((flags >> 14) & 0x01)==1){
            // A signed 16-bit raw value, stored unscaled.
            resistance50K = buffer.getShort();
        }
        if (((flags >> 16) & 0x01)==1){
            // One unsigned byte, 0 to 255.
            heartRate = UnsignedBytes.toInt(buffer.get());
        }
        if ( ((flags >> 17) & 0x01)==1){
            buffer.getShort();
        }
        // clear only resets position and limit; the wrapped array is left as is.
        buffer.clear();
    }



    @Override
    public List<MeasureCommand> getCommand() {
        // A one-element list naming the command whose payload decode parses.
        return ArrayListUtil.newArrayList(A6Command.DEVICE_A6_WEIGHT_DATA);
    }

    /**
     * The getters and setters below just read and write the fields; only decode fills them from
     * device bytes.
     */
    public String getDeviceSn() {
        return deviceSn;
    }

    public String getDeviceSelectedUnit() {
        return deviceSelectedUnit;
    }

    public double getWeight() {
        return weight;
    }

    public String getDate() {
        return date;
    }

    public double getResistance50K() {
        return resistance50K;
    }

    public int getBattery() {
        return battery;
    }

    public int getRemainCount() {
        return remainCount;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getDeviceUserNo() {
        return deviceUserNo;
    }

    public boolean isProcessingData() {
        return isProcessingData;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public void setDeviceSelectedUnit(String deviceSelectedUnit) {
        this.deviceSelectedUnit = deviceSelectedUnit;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setResistance50K(double resistance50K) {
        this.resistance50K = resistance50K;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public void setRemainCount(int remainCount) {
        this.remainCount = remainCount;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    public void setDeviceUserNo(int deviceUserNo) {
        this.deviceUserNo = deviceUserNo;
    }

    public void setProcessingData(boolean processingData) {
        isProcessingData = processingData;
    }

}
