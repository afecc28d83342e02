/*
 * Base class for a decoded device message: subclasses parse the reassembled payload, and process
 * dispatches it through the attached command.
 */
package com.calrovia.android.ble.core.serializer.link;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import java.util.List;

public abstract class Response<T extends Command> extends Frame {

    protected boolean ackFrame;

    public abstract void acceptPayloadFromDevice(byte[] payload);

    /**
     * Without a command nothing happens. A command without an action decodes the response into
     * measure data and passes each item to the connection; a command with an action runs that
     * action instead. In both cases the next command's action also runs with this response.
     */
    public void process(DeviceConnection connection) {
        if (this.command == null) {
            return;
        }

        if (command.getAction() == null) {
            List<AbstractMeasureData> measureDataList = command.decode(this, connection);
            if (null != measureDataList && measureDataList.size() > 0) {
                Stream.of(measureDataList)
                        .forEach(data -> connection.notifyMeasureData(data));
            }
        } else {
            command.getAction().doAction(this, connection);
        }

        Command next = command.nextCommand(connection);
        if (next != null && next.getAction() != null) {
            next.getAction().doAction(this, connection);
        }
    }

    protected T command;

    public Command getBasicCommand() {
        return this.command;
    }

    public void setCommand(T command) {
        this.command = command;
    }

    public void setAckFrame(boolean b) {
        this.ackFrame = b;
    }


    public boolean isAckFrame() {
        return ackFrame;
    }
}
