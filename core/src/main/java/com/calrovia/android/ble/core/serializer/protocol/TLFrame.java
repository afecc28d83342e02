/*
 * Transport-layer frame built from a reassembled payload. process dispatches it to its command: if
 * the command has no action, the command's decoded data items are pushed to the peripheral one by
 * one; otherwise the action runs on this frame. After that, the action of the command's
 * nextCommand, if any, also runs with this frame.
 */
package com.calrovia.android.ble.core.serializer.protocol;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;
import com.calrovia.android.ble.core.serializer.action.DataAction;

import java.util.List;

public abstract class TLFrame<T extends MeasureCommand> extends BaseFrame {

    protected T command;

    protected boolean isAckFrame;

    public abstract void acceptPayloadFromDevice(byte[] payload);

    public void process(Peripheral peripheral) {
        // Without a command the frame is neither decoded nor acted on.
        if (command == null) {
            return;
        }
        if (command.getAction() == null) {
            List<AbstractMeasureData> list = command.decode(this, peripheral);
            // A null or empty decode result notifies nothing.
            if (null != list && list.size() > 0) {
                Log.i(EventType.APP, peripheral.getId(), "measure data:" + list.toString());
                Stream.of(list).forEach(d -> peripheral.notifyMeasureData(d));
            }
        } else {
            command.getAction().doAction(this, peripheral);
        }
        // The follow-up runs whichever branch was taken above, and is skipped when it has no
        // action.
        MeasureCommand followUp = command.nextCommand(peripheral);
        if (null != followUp) {
            DataAction action = followUp.getAction();
            if (null != action) {
                action.doAction(this, peripheral);
            }
        }
    }

    public MeasureCommand getBasicCommand() {
        return command;
    }

    public void setCommand(T command) {
        this.command = command;
    }

    public void setAckFrame(boolean ackFrame) {
        isAckFrame = ackFrame;
    }

    public boolean isAckFrame() {
        return isAckFrame;
    }
}
