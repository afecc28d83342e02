/*
 * Turns heart rate notifications from the band into a type, timing header and list of samples.
 * decode picks one of two paths from the type field as it stands before the call. The realtime
 * path reads a flags byte and one value and stamps the phone's current time. Every other type
 * reads a header whose layout depends on the command byte at index 2, then a counted run of
 * one-byte samples. For the realtime path, type must already be HEART_RATE_TYPE_REALTIME, set
 * through setType or by a subclass, since the field is protected.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import io.reactivex.Observable;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HeartRates extends AbstractMeasureData {

    public static final int HEART_RATE_TYPE_NORMAL = 0x00;
    public static final int HEART_RATE_TYPE_SPORT = 0x01;
    public static final int HEART_RATE_TYPE_SLEEP = 0x02;
    public static final int HEART_RATE_TYPE_RANGE = 0x03;
    public static final int HEART_RATE_TYPE_HISTORY = 0x04;
    public static final int HEART_RATE_TYPE_RUN = 0x05;
    public static final int HEART_RATE_TYPE_REALTIME = 0x06;
    /**
     * decode overwrites this for sport and HEART_RATE_ALL frames, so the value left by an earlier
     * decode decides the path the next call takes.
     */
    protected int type = HEART_RATE_TYPE_NORMAL;

    private int utcOffSet;
    private SportMode sportMode;
    private int subMode;
    private int reside;
    private List<Integer> heartRates;
    /**
     * Written only by the realtime path; header frames leave it at its previous value.
     */
    private int status;

    @Override
    public void decode(byte[] datas) {

        if (type == HEART_RATE_TYPE_REALTIME) {
            // bit 0: 16-bit heart rate value, bits 1-2: status
            byte flags = datas[0];
            boolean wideValue = (flags & 0x01) > 0;
            // Flags 0x06 give status 3 and flags 0x04 give status 2.
            status = ((flags & 0x02) > 0 ? 1 : 0)
                    | (((flags & 0x04) > 0 ? 1 : 0) << 1);
            int heartRate = 0;
            if (!wideValue) {
                heartRate = datas[1] & 0xff;

            } else if (datas.length >= 3) {
                // The wide value is low byte first, so 0x2C 0x01 gives 300. A frame shorter than
                // 3 bytes leaves the heart rate at 0.
                heartRate = (datas[2] & 0xff) << 8 | datas[1] & 0xff;
            }
            heartRates = new ArrayList<>(Arrays.asList(heartRate));
            // Realtime readings carry no time, so the offset is fixed at 1 and utc becomes the
            // phone clock in seconds.
            utcOffSet = 1;
            utc = (int)(System.currentTimeMillis() / 1000);
            return;
        }
        ByteBuffer byteBuffer = ByteBuffer.wrap(datas).order(ByteOrder.BIG_ENDIAN);
        // The command byte at index 2 decides where utc begins: index 3 for
        // RUNNING_HEART_RATE_DATA or a command matching none of the checks, 5 for
        // SPORTS_HEART_RATE_DATA after its two mode bytes, and 4 for HEART_RATE_ALL after its type
        // byte.
        byteBuffer.position(2);
        int command = UnsignedBytes.toInt(byteBuffer.get());
        if (command == BandCommand.RUNNING_HEART_RATE_DATA.getCommandValue()) {
            type = HEART_RATE_TYPE_SPORT;
            sportMode = SportMode.RUNNING;
        }

        if (command == BandCommand.SPORTS_HEART_RATE_DATA.getCommandValue()) {
            type = HEART_RATE_TYPE_SPORT;
            sportMode = SportMode.fromType(UnsignedBytes.toInt(byteBuffer.get()));
            subMode = UnsignedBytes.toInt(byteBuffer.get());
        }
        if (command == BandCommand.HEART_RATE_ALL.getCommandValue()) {
            type = UnsignedBytes.toInt(byteBuffer.get());
        }

        utc = byteBuffer.getInt();
        // The offset byte is scaled by 5, so a raw 3 becomes 15.
        utcOffSet = UnsignedBytes.toInt(byteBuffer.get()) * 5;
        reside = byteBuffer.getShort();
        short length = byteBuffer.getShort();
        heartRates = new ArrayList<>();
        // range emits synchronously, so the list is filled before decode returns; a count of 0
        // leaves it empty.
        Observable.range(0, length).subscribe(i-> heartRates.add(UnsignedBytes.toInt(byteBuffer.get())));

    }

    /**
     * The realtime path does not depend on these commands; only the type field selects it.
     */
    public List<MeasureCommand> getCommand() {
        return ArrayListUtil.newArrayList(new MeasureCommand[]{
                BandCommand.RUNNING_HEART_RATE_DATA,
                BandCommand.SPORTS_HEART_RATE_DATA,
                BandCommand.HEART_RATE_DATA,
                BandCommand.HEARTRATE_TODAY,
                BandCommand.HEART_RATE_ALL

        });
    }

    public int getType() {
        return type;
    }

    public int getUtcOffSet() {
        return utcOffSet;
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public int getSubMode() {
        return subMode;
    }

    public int getReside() {
        return reside;
    }

    public List<Integer> getHeartRates() {
        return heartRates;
    }

    public int getStatus() {
        return status;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUtcOffSet(int utcOffSet) {
        this.utcOffSet = utcOffSet;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setSubMode(int subMode) {
        this.subMode = subMode;
    }

    public void setReside(int reside) {
        this.reside = reside;
    }

    public void setHeartRates(List<Integer> heartRates) {
        this.heartRates = heartRates;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "HeartRates(type=" + this.getType() + ", utcOffSet=" + this.getUtcOffSet() + ", sportMode=" + this.getSportMode() + ", subMode=" + this.getSubMode() + ", reside=" + this.getReside() + ", heartRates=" + this.getHeartRates() + ", status=" + this.getStatus() + ")";
    }
}
