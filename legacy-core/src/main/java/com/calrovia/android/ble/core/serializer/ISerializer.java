/*
 * Shared base for codecs that turn incoming characteristic values into responses and outgoing
 * content into bytes, keeping per-device frame state for subclasses.
 */
package com.calrovia.android.ble.core.serializer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.wifi.res.AbstractRes;

import io.reactivex.Emitter;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ISerializer {


    protected Emitter<AbstractRes> resEmitter;

    protected BleDevice bleDevice;

    /**
     * Insertion-ordered, so iterating returns frames in the order they were stored.
     */
    protected Map<Integer, Frame> frameCache = new LinkedHashMap<>();

    protected Frame headerFrame;

    public abstract void deSerializer(BluetoothGattCharacteristic characteristic);

    public abstract byte[] serializer(String packetSerialNumber, byte[] contentData);

    public abstract byte[] makeAck(boolean sendAck);



}
