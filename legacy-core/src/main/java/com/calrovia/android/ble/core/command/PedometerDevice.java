/*
 * Connection to a pedometer that routes all traffic through a GattSerializer, except notifications
 * and write completions from the A5 DFU service, which go to a FileTransferManager used for
 * dial-plate file uploads. It also toggles heart-rate notifications, sends configuration, pairing
 * and ANCS packets, and reads battery info, reporting results through stored consumers.
 * setDialPlate must run before any DFU-service traffic, because it creates the file layer, loads
 * the file and sets the receiver that FileTransferCommand handlers report to.
 */
package com.calrovia.android.ble.core.command;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.text.TextUtils;

import com.calrovia.android.ble.core.application.model.BatteryInfo;
import com.calrovia.android.ble.core.application.model.config.FileDialPlate;
import com.calrovia.android.ble.core.application.model.config.RealTimeHeartRateSwitch;
import com.calrovia.android.ble.core.application.model.enums.BindState;
import com.calrovia.android.ble.core.application.model.enums.ConfigStatus;
import com.calrovia.android.ble.core.application.model.enums.ConnectionState;
import com.calrovia.android.ble.core.gatt.DeviceConnection;
import com.calrovia.android.ble.core.util.Logger;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.BleConstants;
import com.calrovia.android.ble.core.serializer.BleUuid;
import com.calrovia.android.ble.core.valueobject.CharacteristicType;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PedometerDevice extends DeviceConnection<GattSerializer> {
    /**
     * Latch from the last heart-rate switch request; within this class it is counted down only
     * when the descriptor write fails.
     */
    private CountDownLatch heartRateLatch;
    private BinFileReader dfuUpgradeFile;
    /**
     * Assigned only by setDialPlate or setA5FileLLayer and null before that, yet the DFU routing
     * below dereferences it directly.
     */
    private FileTransferManager a5FileLayer;
    private Consumer<ConfigStatus> dialPlateReceiver;
    private Consumer<BatteryInfo> batteryInfoReceiver;
    private boolean confirmBind;

    public PedometerDevice(ScanResult scanResult) {
        super(scanResult);
        // Each constructor builds its own GattSerializer bound to this device.
        this.layer = new GattSerializer(this);
    }

    public PedometerDevice(String deviceAddress) {
        super(deviceAddress);
        this.layer = new GattSerializer(this);
    }

    public PedometerDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
        this.layer = new GattSerializer(this);
    }

    @Override
    public boolean isAllowAutoConnect() {
        return false;
    }

    @Override
    protected void onDescriptorWriteFailed(BluetoothGattDescriptor descriptor) {
        // Only a failure on the standard heart-rate characteristic releases heartRateLatch;
        // failures on other descriptors are ignored.
        if (BleConstants.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().equals(descriptor.getCharacteristic().getUuid())) {
            if (heartRateLatch != null) {
                try {
                    heartRateLatch.countDown();
                } catch (Exception ex) {
                    Logger.e(ex, ex.getMessage());
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        BluetoothGattService service = characteristic.getService();
        // Routing is by service, not by characteristic, so every characteristic of the A5 DFU
        // service feeds the file layer.
        if (service.getUuid().equals(BleUuid.PEDOMETER_SERVICE_UUID_A5_DFU.getUuid())) {
            a5FileLayer.acceptData(this, characteristic.getValue(), characteristic.getUuid());
        } else {
            layer.acceptData(this, characteristic.getValue(), characteristic.getUuid());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        BluetoothGattService service = characteristic.getService();
        if (service.getUuid().equals(BleUuid.PEDOMETER_SERVICE_UUID_A5_DFU.getUuid())) {
            // Write completions are split by service in the same way as notifications.
            a5FileLayer.onLLFrameWriteDone();
        } else {
            layer.onLLFrameWriteDone();
        }
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch latch) {
        if (config instanceof RealTimeHeartRateSwitch) {
            RealTimeHeartRateSwitch realTimeHeartRateSwitch = (RealTimeHeartRateSwitch) config;
            // The latch is stored rather than passed on, and attributes.notify toggles
            // notifications instead of sending a command packet.
            this.heartRateLatch = latch;
            BluetoothGattCharacteristic gattCharacteristic = attributes.getEnableCharacteristicByUUid(BleConstants.STANDARD_HEART_RATE_MEASUREMENT_UUID.getUuid().toString());
            attributes.notify(gattCharacteristic, realTimeHeartRateSwitch.isEnable());
        } else {
            CommandPacket response = new CommandPacket();
            response.setCommand((Command) config.getCommand());
            // wrapBytes adds the three-byte prefix to the config's buffer. Every other config goes
            // out this way on the main link with serial number 0x80 0x00.
            response.wrapBytes(config.createBuffer());
            response.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
            response.setAckFrame(false);
            getlLayer().writeValue(response, latch);
        }
    }

    public void setDialPlate(FileDialPlate fileDialPlate, Consumer<ConfigStatus> configStatusConsumer) {
        CommandPacket response = new CommandPacket();
        // The config's command must be a Command; the cast fails otherwise.
        response.setCommand((Command) fileDialPlate.getCommand());
        response.wrapBytes(fileDialPlate.createBuffer());
        response.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
        response.setAckFrame(false);
        //固件更新文件发送之前发送固件指令
        getlLayer().writeValue(response, null);
        // The whole file is read into memory here with the default 120-byte header. A fresh file
        // layer replaces any earlier one, so no state from a previous upload carries over.
        dfuUpgradeFile = new BinFileReader(new File(fileDialPlate.getFilePath()));
        a5FileLayer = new FileTransferManager(this);
        // FileTransferCommand handlers report FILE_ERROR or SUCCESS to this consumer.
        this.dialPlateReceiver = configStatusConsumer;
    }

    public void writeRandomNumber(String randomNumber) {
        // Each failed check reports its own BindState and sends nothing.
        if (TextUtils.isEmpty(randomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_USER_RANDOM_NUMBER);
            return;
        }
        String mineRandomNumber = deviceInfo.getRandomNumber();
        if (TextUtils.isEmpty(mineRandomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.ILLEGAL_DEVICE_RANDOM_NUMBER);
            return;
        }
        // Comparison ignores case; on a mismatch onReceiveRandomNumberRequest is also called.
        if (!mineRandomNumber.equalsIgnoreCase(randomNumber)) {
            getBindReceiver().onReceiveBindState(BindState.RANDOM_NUMBER_MISS_MATCH);
            if (getBindReceiver() != null) {
                getBindReceiver().onReceiveRandomNumberRequest();
            }
            return;
        }
        // getBytes uses the platform default charset. Example: "1234" gives an 8-byte payload of
        // AA, 01, the pairing command value, 00, then the four characters.
        byte[] rerandomNumberBytes = randomNumber.getBytes();
        byte[] randomNumberContent = ByteBuffer.allocate(4 + rerandomNumberBytes.length).order(ByteOrder.BIG_ENDIAN).
                put((byte) 0xAA).put((byte) 0x01).put((byte) Command.PEDOMETER_PAIRING_RANDOM.getCommandValue()).put((byte) 0x00).put(rerandomNumberBytes).array();
        CommandPacket response = new CommandPacket();
        response.setPacketSerialNumber(new byte[]{(byte) 0x80, 0x00});
        response.setCommand(Command.PEDOMETER_PAIRING_RANDOM);
        response.setPayload(randomNumberContent);
        response.setAckFrame(false);
        // No latch is passed, so nothing waits on this write.
        layer.writeValue(response, null);
    }

    public void sendANCSMessage(byte[] data) {
        CommandPacket ancsResponse = new CommandPacket();
        ancsResponse.setPayload(data);
        ancsResponse.setAckFrame(false);
        // The ANCS flag makes GattSerializer frame the data by mtu onto the ANCS write
        // characteristic; no serial number is set because that path never reads one.
        ancsResponse.setANCSMessage(true);
        layer.writeValue(ancsResponse, null);
    }

    @SuppressLint("CheckResult")
    public void readBatteryInfo(Consumer<BatteryInfo> batteryInfoConsumer) throws Exception {
        // When not connected, the cached battery info is handed over at once and nothing is read.
        if (connectionState != ConnectionState.CONNECTED) {
            batteryInfoConsumer.accept(deviceInfo.getBatteryInfo());
            return;
        }
        this.batteryInfoReceiver = batteryInfoConsumer;
        BleUuid serviceUuid = deviceInfo.getAncsService();
        // Returns without reading, but the consumer stays stored and is called later only if a
        // voltage read is reported.
        if (serviceUuid == null) {
            return;
        }
        // After a one-second delay, the first read characteristic of that service is read.
        Observable.timer(1, TimeUnit.SECONDS).subscribe((length) -> {
            BluetoothGattCharacteristic gattCharacteristic = attributes.getReadCharacteristicByUUid((String) serviceUuid.getReadCharacteristic().get(0));
            bluetoothGatt.readCharacteristic(gattCharacteristic);
        });
    }

    @Override
    public void afterCharacteristicRead(CharacteristicType characteristicType) {
        if (characteristicType != null) {
            // Only voltage reads notify the battery consumer, which receives the device info's
            // battery info rather than raw bytes; exceptions the consumer throws are logged.
            if (characteristicType == CharacteristicType.VOLTAGE_CHARACTERISTIC_UUID) {
                if (batteryInfoReceiver != null) {
                    try {
                        batteryInfoReceiver.accept(deviceInfo.getBatteryInfo());
                    } catch (Exception ex) {
                        Logger.e(ex, ex.getMessage());
                    }
                }
            }
        }
    }

    public boolean isConfirmBind() {
        return confirmBind;
    }

    public void setConfirmBind(boolean confirmBind) {
        this.confirmBind = confirmBind;
    }

    public BinFileReader getDfuUpgradeFile() {
        return dfuUpgradeFile;
    }

    public Consumer<ConfigStatus> getDialPlateReceiver() {
        return dialPlateReceiver;
    }

    public void setDialPlateReceiver(Consumer<ConfigStatus> dialPlateReceiver) {
        this.dialPlateReceiver = dialPlateReceiver;
    }

    public FileTransferManager getA5FileLLayer() {
        return a5FileLayer;
    }

    public void setA5FileLLayer(FileTransferManager a5FileLayer) {
        this.a5FileLayer = a5FileLayer;
    }


}
