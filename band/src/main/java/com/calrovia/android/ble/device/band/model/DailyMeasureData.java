/*
 * Splits a measurement frame into one or more DailyMeasureData records. Three commands share this
 * parser: the daily command gives type AMOUNT_DATA and the per-hour command gives PER_HOUR_DATA,
 * each with one record. The new daily command adds a package-number byte, a record-count byte and
 * a 2-byte support mask on each record. All records are read one after another from the same
 * buffer, so an optional field shifts where the next record starts.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.util.ByteCombiner;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.AbstractMutiMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 测量数据解析
 */
@Setter
@Getter
@ToString(callSuper = true)
public class DailyMeasureData extends AbstractMutiMeasureData {
    /**
     * 累计数据类型：0x01。
     */
    public static final int AMOUNT_DATA = 0x01;
    /**
     * 每小时累计数据类型：0x02。
     */
    public static final int PER_HOUR_DATA = 0x02;

    /**
     * 前类型：0x01-累计数据；0x02-每小时累计数据。
     */
    private int type = PER_HOUR_DATA;
    /**
     * 累积的总步数（3个字节有效，最高字节丢弃）
     */
    private int step;
    /**
     * 日累积运动量
     */
    private double exerciseAmount;
    /**
     * 日累计消耗的能量：3个字节的值乘以 10^(指数字节)
     */
    private double calories = 0;
    /**
     * 运动时间
     */
    private int exerciseTime;
    /**
     * 日累积距离
     */
    private int distance;
    /**
     * 电压
     */
    private float voltage;
    /**
     * 状态
     */
    private int status;
    /**
     * 安静心率
     */
    private int restHeartRate;


    @Override
    public List<AbstractMeasureData> decodeList(byte[] data) {
        List<AbstractMeasureData> list = new ArrayList<>();
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        byteBuffer.position(2);
        byte command = byteBuffer.get();
        // These defaults give the older commands one record and a mask of 0, so only the new
        // format reads the mask and the resting heart rate.
        int packageNumber = 0;
        int count = 1;
        if(command==BandCommand.NEW_DAILY_MEASURE_DATA.getCommandValue()){
            packageNumber = UnsignedBytes.toInt(byteBuffer.get());
            count = UnsignedBytes.toInt(byteBuffer.get());
        }
        for (int i = 0; i < count; i++){
            DailyMeasureData measureData = new DailyMeasureData();
            if(command==BandCommand.NEW_DAILY_MEASURE_DATA.getCommandValue()){
                // In the new format the type is taken from the package-number byte rather than
                // from the command, so it holds whatever the frame sends.
                measureData.setType(packageNumber);
            }else{
                measureData.setType(command==BandCommand.DAILY_MEASUREMENT_DATA.getCommandValue() ? AMOUNT_DATA : PER_HOUR_DATA);
            }
            short paramSupportBit = 0;
            if(command==BandCommand.NEW_DAILY_MEASURE_DATA.getCommandValue()) {
                paramSupportBit = byteBuffer.getShort();
            }
            // Each record is 19 bytes in the older formats: 3 step bytes, 4 utc, 2 skipped, 1
            // exponent, 3 mantissa, 2 time, 2 distance, 1 status and 1 voltage. The new format
            // puts the 2-byte mask first and adds 1 byte when bit 0 is set. The step bytes get a
            // zero byte in front to fill four.
            measureData.step = ByteCombiner.fromBytes((byte) 0,byteBuffer.get(),byteBuffer.get(),byteBuffer.get());
            measureData.utc = byteBuffer.getInt();
            // The two bytes between utc and the calorie exponent are skipped and not stored.
            byteBuffer.position(byteBuffer.position() + 2);
            byte b4 = byteBuffer.get();
            byte[] bytes = new byte[]{0, byteBuffer.get(), byteBuffer.get(), byteBuffer.get()};
            // Calories are the 3-byte mantissa times ten to the signed exponent byte, e.g. a
            // mantissa of 1234 with exponent 0xFF (-1) gives 123.4.
            measureData.calories = ByteCombiner.fromByteArray(bytes) * Math.pow(10, b4);
            measureData.exerciseTime = byteBuffer.getShort();
            measureData.distance = byteBuffer.getShort();
            measureData.status = UnsignedBytes.toInt(byteBuffer.get());
            // The voltage byte is read unsigned as hundredths above 1.6, e.g. 0x64 (100) gives
            // 2.6.
            measureData.voltage = 1.6f + UnsignedBytes.toInt(byteBuffer.get()) / 100f;

            // Bit 0 of the mask means a resting heart-rate byte follows; without it that byte is
            // absent and is not read.
            if((paramSupportBit & 0x01)==0x01){
                measureData.restHeartRate = UnsignedBytes.toInt(byteBuffer.get());
                Log.i(EventType.NOR,paramSupportBit+" "+ measureData.restHeartRate+" "+byteBuffer.position()+" "+data.length);
            }
            list.add(measureData);
        }
        return list;
    }


    /**
     * These three commands all map to decodeList, which tells them apart by the byte at index 2.
     */
    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(BandCommand.DAILY_MEASUREMENT_DATA,
                BandCommand.PER_HOUR_MEASUREMENT_DATA,
                BandCommand.NEW_DAILY_MEASURE_DATA);
    }


}
