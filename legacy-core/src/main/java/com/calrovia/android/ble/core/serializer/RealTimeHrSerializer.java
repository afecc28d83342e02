/*
 * Turns each value notified on a real-time heart-rate characteristic into a one-element list
 * holding a HeartRates record, and passes that list to the owning BleDevice on the Android main
 * thread. Each call builds its own Observable that creates and decodes the record, then delivers
 * it through observeOn. serializer and makeAck return empty arrays, so this class only handles
 * incoming data.
 */
package com.calrovia.android.ble.core.serializer;

import android.bluetooth.BluetoothGattCharacteristic;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.HeartRates;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RealTimeHrSerializer extends ISerializer {

    public RealTimeHrSerializer(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /**
     * deSerializer reads bleDevice, so an instance built here works only once that field holds a
     * device.
     */
    public RealTimeHrSerializer() {
    }

    @Override
    public void deSerializer(BluetoothGattCharacteristic characteristic) {
        // No subscribeOn is given, so building and decoding run on the caller's thread and only
        // delivery moves to the main thread.
        Observable<List> mObservable = Observable.create(emitter -> {
            HeartRates heartRates = new HeartRates();
            heartRates.setDeviceInfo(bleDevice.getDeviceInfo());
            heartRates.setType(1);
            heartRates.decode(characteristic.getValue());
            // A mutable ArrayList carries the record, so the receiver always gets a list, here
            // with exactly one element.
            emitter.onNext(new ArrayList<>(Arrays.asList(heartRates)));
        });
        mObservable.observeOn(AndroidSchedulers.mainThread()).
                subscribe(measureData -> {
                    bleDevice.notifyMeasureData(measureData);
                });

    }

    @Override
    public byte[] serializer(String packetSerialNumber, byte[] contentData) {
        return new byte[0];
    }

    @Override
    public byte[] makeAck(boolean handlerSuccess) {
        return new byte[0];
    }
}
