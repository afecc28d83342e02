/*
 * Decodes a pressure frame into a list of timestamped scores, reading a one-byte count at index 11
 * and then five-byte records.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @Description 压力数据
 */
public class Pressure extends AbstractMeasureData {


    /**
     * One reading: a 4-byte utc and a score read from a single byte through UnsignedBytes.toInt.
     */
    public static class PressureData {

        private int utc;
        private int pressureScore;

        public PressureData() {
        }

        public void setUtc(int utc) {
            this.utc = utc;
        }

        public void setPressureScore(int pressureScore) {
            this.pressureScore = pressureScore;
        }

        public int getUtc() {
            return this.utc;
        }

        public int getPressureScore() {
            return this.pressureScore;
        }

        @Override
        public String toString() {
            return "Pressure.PressureData(utc=" + this.getUtc() + ", pressureScore=" + this.getPressureScore() + ")";
        }
    }

    /**
     * decode appends to this list rather than replacing it, so repeated decodes on one instance
     * pile up readings from every frame.
     */
    private List<PressureData> pressureDataList = new ArrayList<>();

    @Override
    public void decode(byte[] data) {

        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
        // Bytes 0-10 are passed over without being read.
        byteBuffer.position(11);
        // 数量 1字节
        int dataSize = UnsignedBytes.toInt(byteBuffer.get());
        // Each record is 4 bytes of utc then 1 score byte, so a count of 3 spans bytes 12 to 26; a
        // count of 0 adds nothing, and a frame shorter than the count makes get throw
        // BufferUnderflowException.
        for (int i = 0; i < dataSize; i++) {
            PressureData pressureData = new PressureData();
            pressureData.setUtc(byteBuffer.getInt());
            pressureData.setPressureScore(UnsignedBytes.toInt(byteBuffer.get()));
            pressureDataList.add(pressureData);
        }
    }

    public List<MeasureCommand> getCommand() {

        return Collections.singletonList(BandCommand.PRESSURE_DATA);
    }

    public List<PressureData> getPressureDataList() {
        return this.pressureDataList;
    }

    public void setPressureDataList(List<PressureData> pressureDataList) {
        this.pressureDataList = pressureDataList;
    }

    @Override
    public String toString() {
        return "Pressure(pressureDataList=" + this.getPressureDataList() + ")";
    }
}
