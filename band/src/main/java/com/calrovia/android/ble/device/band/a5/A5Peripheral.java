/*
 * Drives one band over the A5 protocol. It turns configuration objects, pairing numbers and
 * notification replies into A5TLFrame payloads and hands them to the link layer for writing. A
 * real-time heart-rate switch skips framing: it toggles notification on the heart-rate measurement
 * characteristic and stores the caller's latch, which afterDescriptorWrite counts down once that
 * descriptor write returns. Battery reads are asynchronous: readBatteryInfo stores a consumer and
 * issues a delayed GATT read, and afterCharacteristicRead later decodes the value, caches it on
 * deviceInfo and passes it to that consumer.
 */
package com.calrovia.android.ble.device.band.a5;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.model.Battery;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.valueobject.DeviceInfoUUID;
import com.calrovia.android.ble.device.band.enums.CharacteristicUuid;
import com.calrovia.android.ble.device.band.model.BatteryInfo;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.device.band.model.config.RealTimeHeartRateSwitch;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class A5Peripheral extends Peripheral<A5LLayer> {
    /**
     * Latch from the last RealTimeHeartRateSwitch update, so a caller waiting on it is released
     * only after the notify toggle's descriptor write comes back; it is not cleared afterwards,
     * and counting down a latch already at zero has no effect.
     */
    private CountDownLatch realTimeHrCountDown;

    public A5Peripheral(ScanResult scanResult) {
        super(scanResult);
    }

    public A5Peripheral(String mac) {
        super(mac);
    }

    public A5Peripheral(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
        super(bluetoothDevice, rssi, scanRecord);
    }

    /**
     * Auto-connect is refused for this device type whatever its state.
     */
    public boolean isAllowAutoConnect() {
        return false;
    }

    /**
     * Only a descriptor on the heart-rate measurement characteristic releases the latch; other
     * descriptors are ignored, and if no heart-rate switch was ever sent the latch is null and
     * nothing happens.
     */
    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
            if (realTimeHrCountDown != null) {
                try {
                    realTimeHrCountDown.countDown();
                } catch (Exception e) {
                    Log.e(EventType.NOR, getId(), e.getMessage());
                }
            }
        }
    }

    @Override
    public void updateConfig(AbstractConfig config, final CountDownLatch countDownLatch) {
        // This branch never reaches the link layer, so the latch cannot be released there; it is
        // kept here and released by afterDescriptorWrite instead.
        if (config instanceof RealTimeHeartRateSwitch) {
            RealTimeHeartRateSwitch realTimeHeartRateSwitch = (RealTimeHeartRateSwitch) config;
            this.realTimeHrCountDown = countDownLatch;
            BluetoothGattCharacteristic heartCharacteristic = bluetoothGattAttributes.getEnableCharacteristicByUUid(CharacteristicUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().toString());
            bluetoothGattAttributes.notify(heartCharacteristic, realTimeHeartRateSwitch.isEnable());
            return;
        }

        // Every other config becomes one frame; setCommand must come before wrapBytes because
        // wrapBytes writes this.command into the header, and the cast throws ClassCastException if
        // the config's command is not an A5Command.
        A5TLFrame tlFrame = new A5TLFrame();
        tlFrame.setCommand((A5Command) config.getCommand());
        ByteBuffer byteBuffer = config.createBuffer();
        tlFrame.wrapBytes(byteBuffer);
        // Same two serial-number bytes that setDialPlate and writeRandomNumber use.
        tlFrame.setPacketSerialNumber(new byte[]{(byte) 0X80, 0x00});
        tlFrame.setAckFrame(false);
        // The caller's latch travels with the frame, so its release is left to the link layer's
        // write handling.
        this.getlLayer().writeValue(tlFrame, countDownLatch);
    }

    /**
     * File loaded by the last setDialPlate call, replaced on each call and read back through
     * getDfuUpgradeFile.
     */
    private DfuUpgradeFile dfuUpgradeFile;
    private Consumer<ConfigStatus> dialPlateReceiver;

    /**
     * Queues the dial-plate command frame without a latch, then reads the whole file at the given
     * path into memory and stores it with the status consumer; if the file cannot be read the
     * stored DfuUpgradeFile holds null data rather than throwing.
     */
    public void setDialPlate(FileDialPlate fileDialPlate, Consumer<ConfigStatus> consumer) {
        A5TLFrame tlFrame = new A5TLFrame();
        tlFrame.setCommand((A5Command) fileDialPlate.getCommand());
        ByteBuffer byteBuffer = fileDialPlate.createBuffer();
        tlFrame.wrapBytes(byteBuffer);
        tlFrame.setPacketSerialNumber(new byte[]{(byte) 0X80, 0x00});
        tlFrame.setAckFrame(false);
        this.getlLayer().writeValue(tlFrame, null);
        dfuUpgradeFile = new DfuUpgradeFile(new File(fileDialPlate.getFilePath()));
        this.dialPlateReceiver = consumer;
    }

    /**
     * Pairing step: the user's number must equal, ignoring case, the random number the device put
     * in deviceInfo; empty input, an empty device number or a mismatch each report a BindState and
     * return without writing, and a mismatch also asks the bind receiver for a new number.
     * Example: device "A1B2" and user "a1b2" match and are sent.
     */
    public void writeRandomNumber(String randomNumber) {
        if (TextUtils.isEmpty(randomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_USER_RANDOM_NUMBER);
            return;
        }
        String deviceRandomNumber = deviceInfo.getRandomNumber();
        if (TextUtils.isEmpty(deviceRandomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_DEVICE_RANDOM_NUMBER);
            return;
        }
        if (!deviceRandomNumber.equalsIgnoreCase(randomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.RANDOM_NUMBER_MISS_MATCH);
            if (getBindReceiver() != null) {
                getBindReceiver().onReceiveRandomNumberRequest();
            }
            return;
        }
        // Built by hand instead of through wrapBytes: the same two header bytes and command value,
        // one zero byte, then the number's bytes in the platform default charset; a four-character
        // ASCII number gives an eight-byte payload.
        byte[] pinCodes = randomNumber.getBytes();
        int length = 4 + pinCodes.length;
        byte[] bytes = ByteBuffer.allocate(length).order(ByteOrder.BIG_ENDIAN)
                .put((byte) 0xAA)
                .put((byte) 0x01)
                .put((byte) A5Command.PEDOMETER_PAIRING_RANDOM.getCommandValue())
                .put((byte) 0X00)
                .put(pinCodes)
                .array();
        A5TLFrame tlFrame = new A5TLFrame();
        tlFrame.setPacketSerialNumber(new byte[]{(byte) 0X80, 0x00});
        tlFrame.setCommand(A5Command.PEDOMETER_PAIRING_RANDOM);
        tlFrame.setPayload(bytes);
        tlFrame.setAckFrame(false);
        this.lLayer.writeValue(tlFrame, null);
    }

    /**
     * Raw bytes go out as the payload with no command or serial number set; only the ANCS flag
     * marks the frame for the link layer.
     */
    public void sendANCSMessage(byte[] value) {
        A5TLFrame tlFrame = new A5TLFrame();
        tlFrame.setPayload(value);
        tlFrame.setAckFrame(false);
        tlFrame.setANCSMessage(true);
        this.lLayer.writeValue(tlFrame, null);
    }

    /**
     * Consumer from the latest connected readBatteryInfo call; it is never cleared, so every later
     * read of the battery characteristic also reaches it.
     */
    private Consumer<BatteryInfo> batteryInfoConsumer;

    /**
     * When not connected it answers at once from the battery cached on deviceInfo, leaving the
     * fields at their defaults if none is cached. When connected it stores the consumer and reads
     * after a one-second delay, with the result arriving through afterCharacteristicRead.
     */
    @SuppressLint("CheckResult")
    public void readBatteryInfo(Consumer<BatteryInfo> consumer) throws Exception {
        if (connectionState != ConnectionState.CONNECTED) {
            BatteryInfo batteryInfo = new BatteryInfo();
            batteryInfo.setDeviceInfo(deviceInfo);
            if (deviceInfo.getBattery() != null) {
                batteryInfo.setState(deviceInfo.getBattery().getState());
                batteryInfo.setVoltage(deviceInfo.getBattery().getVoltage());
                batteryInfo.setBatteryPercent(deviceInfo.getBattery().getBatteryPercent());
            }
            consumer.accept(batteryInfo);
            return;
        }
        batteryInfoConsumer = consumer;
        final A5Service serviceUuid = A5Service.ANCS;
        if (serviceUuid == null) {
            return;
        }

        // The Disposable returned by subscribe is dropped, which is what the CheckResult
        // suppression covers; RxJava's timer fires on its computation scheduler by default.
        Observable.timer((long) 1, TimeUnit.SECONDS).subscribe(aLong -> {
            // Reads element 0 of the ANCS read list, the same UUID that afterCharacteristicRead
            // matches for battery decoding.
            BluetoothGattCharacteristic characteristic = bluetoothGattAttributes.getReadCharacteristicByUUid(serviceUuid.getReadCharacteristic().get(0));
            bluetoothGatt.readCharacteristic(characteristic);
        });

    }

    /**
     * Runs the base handling first. For the battery characteristic it decodes a BatteryInfo,
     * caches a copy of state, voltage and percent on deviceInfo so the disconnected path of
     * readBatteryInfo can answer later, and passes the result on. The cache is updated only while
     * a consumer is registered, and decode or consumer errors are logged rather than thrown.
     */
    @Override
    public void afterCharacteristicRead(DeviceInfoUUID deviceInfoUUID, BluetoothGattCharacteristic characteristic) {
        super.afterCharacteristicRead(deviceInfoUUID, characteristic);
        UUID uuid = characteristic.getUuid();

        if (uuid.equals(UUID.fromString("0000fcc8-0000-1000-8000-00805f9b34fb"))) {
            if (batteryInfoConsumer != null) {
                try {
                    BatteryInfo batteryInfo = new BatteryInfo();
                    batteryInfo.setDeviceInfo(deviceInfo);
                    batteryInfo.decode(characteristic.getValue());

                    Battery battery = new Battery();
                    battery.setState(batteryInfo.getState());
                    battery.setVoltage(batteryInfo.getVoltage());
                    battery.setBatteryPercent(batteryInfo.getBatteryPercent());
                    deviceInfo.setBattery(battery);
                    if(batteryInfoConsumer != null){
                        batteryInfoConsumer.accept(batteryInfo);
                    }
                } catch (Exception e) {
                    Log.e(EventType.NOR, getId(), e.getMessage());
                }
            }
        }
    }

    /**
     * Only changed through setConfirmBind; nothing else in this class reads or sets it.
     */
    private boolean confirmBind = false;

    public boolean isConfirmBind() {
        return confirmBind;
    }

    public void setConfirmBind(boolean confirmBind) {
        this.confirmBind = confirmBind;
    }

    public DfuUpgradeFile getDfuUpgradeFile() {
        return dfuUpgradeFile;
    }

    public Consumer<ConfigStatus> getDialPlateReceiver() {
        return dialPlateReceiver;
    }

    public void setDialPlateReceiver(Consumer<ConfigStatus> dialPlateReceiver) {
        this.dialPlateReceiver = dialPlateReceiver;
    }

    /**
     * Frames for this peripheral go through the PROTOCOL service.
     */
    public Service getService() {
        return A5Service.PROTOCOL;
    }

    public String getProtocolType() {
        return "A5";
    }
}
