/*
 * Measure-data type that carries a single integer message type, read and written only through its
 * getter and setter.
 */
package com.calrovia.android.ble.core.application.model;

import com.calrovia.android.ble.core.serializer.AbstractMeasureData;
import com.calrovia.android.ble.core.serializer.MeasureCommand;

import java.util.List;

public class DeviceBroadcastMessage extends AbstractMeasureData {
    /**
     * Holds 0 until setMessageType is called.
     */
    private int messageType;

    @Override
    public void decode(byte[] data) {

    }

    @Override
    public List<MeasureCommand> getCommand() {
        return null;
    }


    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }
}
