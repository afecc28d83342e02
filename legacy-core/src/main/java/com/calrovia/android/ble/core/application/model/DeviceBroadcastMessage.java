/*
 * Holds a messageType that only its setter assigns; decode leaves the instance unchanged and
 * getCommand returns null.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.Command;

import java.util.List;

public class DeviceBroadcastMessage extends AbstractMeasureData {

    private int messageType;

    @Override
    public void decode(byte[] value) {

    }

    @Override
    public List<Command> getCommand() {
        return null;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
