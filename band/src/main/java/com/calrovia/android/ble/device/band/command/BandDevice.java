/*
 * Models the band as a peripheral that turns configuration objects and pairing data into
 * CommandFrames and hands them to its BandSerializer layer for CRC, segmentation and writing. A
 * few paths bypass the frame protocol: the real-time heart-rate switch toggles notifications
 * directly, and the battery level is read from a GATT characteristic. Fields carry state between
 * separate calls and callbacks. configLatch is set by updateConfig and released in
 * afterDescriptorWrite. batteryCallback is stored by readBatteryInfo and invoked from
 * afterCharacteristicRead. dfuUpgradeFile is set by setDialPlate and later read by the
 * serializer's file-transfer writes.
 */
package com.calrovia.android.ble.device.band.command;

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
import com.calrovia.android.ble.device.band.model.BatteryInfo;
import com.calrovia.android.ble.device.band.model.config.FileDialPlate;
import com.calrovia.android.ble.device.band.model.config.RealTimeHeartRateSwitch;
import com.calrovia.android.ble.device.band.uuid.BandUuid;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BandDevice extends Peripheral<BandSerializer> {

    /**
     * Replaced on every setDialPlate call; BandSerializer.writeHeaderFile and writeBinFile read
     * the header and data bytes from it through getDfuUpgradeFile.
     */
    private BinFile                 dfuUpgradeFile;
    /**
     * Receiver stored with the dial-plate file; it is exposed through the getter and setter for
     * code that reports the transfer status.
     */
    private Consumer<ConfigStatus>  dialPlateReceiver;
    /**
     * Holds only the latch from the most recent heart-rate switch request; a later request
     * overwrites it before the earlier descriptor write completes.
     */
    private CountDownLatch          configLatch;

    //是否绑定成功
    private boolean                 confirmBind;

    //电量回调
    private Consumer<BatteryInfo>   batteryCallback;

    /**
     * Always false for this device type.
     */
    public boolean isAllowAutoConnect() {
        return false;
    }


    public BandDevice(ScanResult scanResult) {
        super(scanResult);
    }

    public BandDevice(BluetoothDevice bluetoothDevice, int rssi, byte[] advertisementData) {
        super(bluetoothDevice, rssi, advertisementData);
    }

    public BandDevice(String id) {
        super(id);
    }


    /**
     * Releases the pending config latch only when the written descriptor belongs to the standard
     * heart-rate measurement characteristic; descriptor writes on any other characteristic leave
     * the latch untouched.
     */
    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        if (BandUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid()
                                                          .equals(descriptor.getCharacteristic()
                                                                            .getUuid())) {
            if (configLatch != null) {
                try {
                    configLatch.countDown();
                } catch(Exception e) {
                    Log.e(EventType.NOR, getId(), e.getMessage());
                }
            }
        }
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch cdtLatch) {
        // This switch bypasses the serializer by toggling notifications on the standard heart-rate
        // characteristic. The latch is counted down in afterDescriptorWrite, not by a
        // write request.
        if (config instanceof RealTimeHeartRateSwitch) {
            //实时心率开关
            RealTimeHeartRateSwitch heartRateSwitch = (RealTimeHeartRateSwitch) config;
            configLatch = cdtLatch;

            BluetoothGattCharacteristic mCharacteristic = bluetoothGattAttributes.getEnableCharacteristicByUUid(BandUuid.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid()
                                                                                                                                            .toString());
            bluetoothGattAttributes.notify(mCharacteristic, heartRateSwitch.isEnable());
            return;
        }

        // Every other config goes through the frame protocol: the command comes from the config,
        // the body from its buffer, and the fixed two-byte serial number marks it as a request
        // rather than an ack.
        CommandFrame frame = new CommandFrame();
        frame.setCommand((BandCommand) config.getCommand());
        frame.wrapBytes(config.createBuffer());
        frame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0});
        frame.setAckFrame(false);

        // The latch is passed on so the serializer's CommandCache carries it, and the write path
        // is what releases it.
        getlLayer().writeValue(frame, cdtLatch);
    }


    /**
     * Queues the dial-plate command without a latch, then remembers the file and receiver. The
     * file-transfer steps in BandSerializer depend on getDfuUpgradeFile returning this file.
     */
    public void setDialPlate(FileDialPlate fdp, Consumer<ConfigStatus> receiver) {

        CommandFrame frame = new CommandFrame();
        frame.setCommand((BandCommand) fdp.getCommand());
        frame.wrapBytes(fdp.createBuffer());
        frame.setPacketSerialNumber(new byte[]{(byte) 0x80, 0});
        frame.setAckFrame(false);
        getlLayer().writeValue(frame, null);

        // BinFile is built from the path in the config; any later dial-plate call replaces both
        // the file and the receiver.
        dfuUpgradeFile = new BinFile(new File(fdp.getFilePath()));
        dialPlateReceiver = receiver;
    }

    //region 绑定
    //回复随机码
    public void writeRandomNumber(String randomNumber) {

        // The checks run in a fixed order, each reporting its own BindState and stopping: empty
        // user input, then a missing device-side code, then a case-insensitive mismatch.
        if (TextUtils.isEmpty(randomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_USER_RANDOM_NUMBER);
            return;
        }

        String deviceRandomNumber = deviceInfo.getRandomNumber();
        if (TextUtils.isEmpty(deviceRandomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_DEVICE_RANDOM_NUMBER);
            return;
        }

        // Comparison ignores case, so "ab12" matches "AB12"; on a mismatch the user is asked to
        // enter the code again and nothing is written.
        if (!deviceRandomNumber.equalsIgnoreCase(randomNumber)) {
            // 随机码不匹配
            getBindReceiver().onReceiveBindState(BindState.RANDOM_NUMBER_MISS_MATCH);
            if (getBindReceiver() != null) {
                //请求重新输入随机码
                getBindReceiver().onReceiveRandomNumberRequest();
            }
            return;
        }

        // getBytes uses the platform default charset. The payload is four fixed prefix bytes
        // followed by the code, so a six-character code gives a 10-byte payload.
        byte[] rnbytes = randomNumber.getBytes();
        byte[] payload = ByteBuffer.allocate(rnbytes.length + 4)
                                    .order(ByteOrder.BIG_ENDIAN)
                                    .put((byte) 0xAA)
                                    .put((byte) 0x01)
                                    .put((byte) BandCommand.PEDOMETER_PAIRING_RANDOM.getCommandValue())
                                    .put((byte) 0x00)
                                    .put(rnbytes)
                                    .array();

        CommandFrame frame = new CommandFrame();
        frame.setPacketSerialNumber(new byte[] { (byte) 0x80, 0 });
        frame.setCommand(BandCommand.PEDOMETER_PAIRING_RANDOM);
        frame.setPayload(payload);
        frame.setAckFrame(false);
        // BandSerializer appends a CRC and segments this frame; when the band later sends a full
        // package with this command, onReceiveFullPackage deliberately sends no ack.
        lLayer.writeValue(frame, null);
    }

    /**
     * The ANCS flag makes BandSerializer.writeValue use ANCS segmentation and the ANCS write
     * characteristic; no command or serial number is set because that path does not use them.
     */
    public void sendANCSMessage(byte[] data) {
        CommandFrame commandFrame = new CommandFrame();
        commandFrame.setPayload(data);
        commandFrame.setAckFrame(false);
        commandFrame.setANCSMessage(true);
        lLayer.writeValue(commandFrame, null);
    }
    //endregion 绑定

    @SuppressLint("CheckResult")
    public void readBatteryInfo(Consumer<BatteryInfo> consumer) throws Exception {
        //检查连接状态
        if (connectionState != ConnectionState.CONNECTED) {
            //未连接设备，直接返回电池信息
            BatteryInfo bi = new BatteryInfo();
            // When not connected, the consumer is called synchronously with the cached values from
            // deviceInfo; if no battery was ever cached, the state, voltage and percent keep the
            // defaults of BatteryInfo.
            bi.setDeviceInfo(deviceInfo);
            if (deviceInfo.getBattery() != null) {
                bi.setState(deviceInfo.getBattery().getState());
                bi.setVoltage(deviceInfo.getBattery().getVoltage());
                bi.setBatteryPercent(deviceInfo.getBattery().getBatteryPercent());
            }

            consumer.accept(bi);
            return;
        }

        // The callback is stored before the read is scheduled because the value arrives
        // asynchronously in afterCharacteristicRead; it is not cleared afterwards, so later reads
        // of the same characteristic also reach it.
        batteryCallback = consumer;
        BandService service = BandService.ANCS;
        if (service == null) {
            return;
        }

        // 延迟1秒后读取电量特征值
        Observable.timer(1, TimeUnit.SECONDS).subscribe(time -> {
            // Runs one second after the call; it takes the first entry of the ANCS read list,
            // which is the battery characteristic matched in afterCharacteristicRead.
            List<String> readCharacteristic = service.getReadCharacteristic();
            BluetoothGattCharacteristic gattCharacteristic = bluetoothGattAttributes.getReadCharacteristicByUUid(readCharacteristic.get(0));
            bluetoothGatt.readCharacteristic(gattCharacteristic);
        });
    }

    /**
     * Lets the base class process the read first. For the battery characteristic it then decodes
     * the value and stores a Battery copy in deviceInfo, which is what readBatteryInfo returns
     * while disconnected. Finally it passes the decoded BatteryInfo to the stored callback.
     */
    @Override
    public void afterCharacteristicRead(DeviceInfoUUID valueObject, BluetoothGattCharacteristic gattCharacteristic) {
        super.afterCharacteristicRead(valueObject, gattCharacteristic);

        if (gattCharacteristic.getUuid().equals(UUID.fromString("0000fcc8-0000-1000-8000-00805f9b34fb"))) {
            if (batteryCallback != null) {
                try {
                    BatteryInfo bi = new BatteryInfo();
                    bi.setDeviceInfo(deviceInfo);
                    bi.decode(gattCharacteristic.getValue());

                    Battery battery = new Battery();
                    battery.setState(bi.getState());
                    battery.setVoltage(bi.getVoltage());
                    battery.setBatteryPercent(bi.getBatteryPercent());
                    deviceInfo.setBattery(battery);

                    if (batteryCallback != null) {
                        batteryCallback.accept(bi);
                    }
                } catch (Exception e) {
                    // Decode or callback failures are logged and swallowed, so a bad battery value
                    // never propagates into the GATT callback thread.
                    Log.e(EventType.NOR, getId(), e.getMessage());
                }
            }
        }
    }



    //region getter&setter
    public boolean isConfirmBind() {
        return confirmBind;
    }

    public void setConfirmBind(boolean confirmBind) {
        this.confirmBind = confirmBind;
    }

    public BinFile getDfuUpgradeFile() {
        return dfuUpgradeFile;
    }

    public Consumer<ConfigStatus> getDialPlateReceiver() {
        return dialPlateReceiver;
    }

    public void setDialPlateReceiver(Consumer<ConfigStatus> dialPlateReceiver) {
        this.dialPlateReceiver = dialPlateReceiver;
    }

    /**
     * Command frames for this device go to the PROTOCOL service.
     */
    public Service getService() {
        return BandService.PROTOCOL;
    }

    public String getProtocolType() {
        return "A5";
    }
    // endregion getter&setter

}
