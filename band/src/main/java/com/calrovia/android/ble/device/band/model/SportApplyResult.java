/*
 * Turns a sport-status reply body into a mode and a numeric status, reading big-endian from offset
 * 3, and getCommand ties the class to one band command. The fields hold null and 0 until decode
 * runs with a flag byte of 1.
 */
package com.calrovia.android.ble.device.band.model;

import com.calrovia.android.ble.core.utils.UnsignedBytes;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.band.command.BandCommand;
import com.calrovia.android.ble.device.band.model.enums.SportMode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes the reply to the apply-sport-status command.
 */
public class SportApplyResult extends AbstractMeasureData {
    private SportMode sportMode;
    private int status;

    @Override
    public void decode(byte[] bodyBytes) {
        ByteBuffer body = ByteBuffer.wrap(bodyBytes).order(ByteOrder.BIG_ENDIAN);
        // Skips the first three bytes. A body shorter than four bytes makes the next get throw
        // instead of returning.
        body.position(3);
        // Mode and status are read only when the byte at offset 3 equals 1. Otherwise sportMode
        // stays null and status stays 0.
        if (body.get() == 1) {
            // The mode comes from the unsigned byte at offset 4 and the status from offset 5.
            this.sportMode = SportMode.fromType(UnsignedBytes.toInt(body.get()));
            this.status = UnsignedBytes.toInt(body.get());
        }
    }

    public List<MeasureCommand> getCommand() {
        // Arrays.asList returns a fixed-size list, so callers cannot add commands to it.
        return Arrays.asList(BandCommand.PEDOMETER_REPORT_APPLY_SPORT_STATUS);
    }

    public SportMode getSportMode() {
        return sportMode;
    }

    public int getStatus() {
        return status;
    }

    public void setSportMode(SportMode sportMode) {
        this.sportMode = sportMode;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "SportApplyResult(sportMode=" + this.getSportMode() + ", status=" + this.getStatus() + ")";
    }
}
