/*
 * Encodes a goal for the device. targetType selects both the payload width and the command: type 1
 * sends the target as a four-byte int with the step target command, and type 2 sends it as a
 * two-byte short with the calorie target command.
 */
package com.calrovia.android.ble.device.cavosmart.model.config;

import com.calrovia.android.ble.core.util.ArrayListUtil;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.device.cavosmart.protocol.CavoCommand;

import java.nio.ByteBuffer;
import java.util.List;

public class TargetEncourage extends AbstractConfig {

    private int   targetType;

    private int target;

    @Override
    public ByteBuffer createBuffer() {
        // Any other targetType leaves the buffer null, while getCommand still reports the calorie
        // target command.
        ByteBuffer buffer = null;
        if (targetType ==1) {
            buffer = ByteBuffer.allocate(4);
            buffer.putInt(target);
        }

        if (targetType ==2) {
            buffer = ByteBuffer.allocate(2);
            // The short cast keeps the low 16 bits, so a calorie target of 70000 is sent as 4464.
            buffer.putShort((short) target);
        }

        return buffer;
    }

    public List<? extends AbstractConfig> defaultValue() {
        return ArrayListUtil.newArrayList(this);
    }

    @Override
    public MeasureCommand getCommand() {
        if(targetType ==1){
            return  CavoCommand.STEP_TARGET;
        }else {
            return  CavoCommand.CALORIE_TARGET;
        }
    }

    public int getTargetType() {
        return targetType;
    }

    public int getTarget() {
        return target;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public void setTarget(int target) {
        this.target = target;
    }
}
