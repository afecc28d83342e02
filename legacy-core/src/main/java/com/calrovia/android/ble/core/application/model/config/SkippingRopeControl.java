package com.calrovia.android.ble.core.application.model.config;

import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Command;
import com.calrovia.android.ble.core.skiprope.SkipRopeCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public class SkippingRopeControl extends AbstractConfig {


    private boolean start;
    /**
     * 模式
     */
    private int mode;

    /**
     * 目标值
     */
    private int targetValue;

    /**
     * 时间戳
     */
    private int utc;

    @Override
    public ByteBuffer createBuffer() {
        // start also picks the command in getCommand. Flipping it changes both command and layout.
        if (start){
            // Little-endian frame: command byte, payload length 9, mode, target as 16 bits,
            // current time in seconds taken at build time, then 3. A target of 70000 wraps to
            // 4464.
            final ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) getCommand().getCommandValue())
                    .putShort((short) 9)
                    .put((byte) mode)
                    .putShort((short) targetValue)
                    .putInt((int)(System.currentTimeMillis()/1000L))
                    .putShort((short) 3);
            return buffer;
        }else {
            // Stop frame is the command byte and a zero length only.
            final ByteBuffer buffer = ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN)
                    .put((byte) getCommand().getCommandValue())
                    .putShort((short) 0);
            return buffer;
        }

    }

    @Override
    public List<? extends AbstractConfig> defaultValue() {
        return null;
    }

    @Override
    public Command getCommand() {
        return start? SkipRopeCommand.START:SkipRopeCommand.STOP;
    }

    public boolean isStart() {
        return start;
    }

    public int getMode() {
        return mode;
    }

    public int getTargetValue() {
        return targetValue;
    }

    public int getUtc() {
        return utc;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTargetValue(int targetValue) {
        this.targetValue = targetValue;
    }

    public void setUtc(int utc) {
        this.utc = utc;
    }
}
