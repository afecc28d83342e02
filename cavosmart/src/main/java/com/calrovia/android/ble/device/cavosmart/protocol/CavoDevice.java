/*
 * Peripheral for this watch. After a descriptor write it sends BIND with the userId, and the
 * device's reply starts the BIND_RES and LOGIN exchange that CavoCommand handles. Both BIND and
 * config writes go through this device's CavoLayer, which cuts each message into 19-byte frames on
 * the PROTOCOL write characteristic.
 */
package com.calrovia.android.ble.device.cavosmart.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.le.ScanResult;

import com.calrovia.android.ble.core.aggregate.Peripheral;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.serializer.AbstractConfig;
import com.calrovia.android.ble.core.serializer.Service;
import com.calrovia.android.ble.core.util.ByteArrayUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class CavoDevice extends Peripheral<CavoLayer> {

    @Override
    public boolean isAllowAutoConnect() {
        // This device is never reconnected automatically.
        return false;
    }

    public CavoDevice(ScanResult scanResult) {
        super(scanResult);
    }

    public CavoDevice(String mac) {
        super(mac);
    }

    public CavoDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
        super(device, rssi, scanRecord);
    }

    @Override
    protected void afterDescriptorWrite(BluetoothGattDescriptor descriptor) {
        CavoMessage msg = new CavoMessage();
        msg.setCommand(CavoCommand.BIND);
        // The payload is the same 32-byte padded userId that LOGIN sends. The "userId" param must
        // be a String.
        msg.wrapBytes(ByteBuffer.allocate(32).put(ByteArrayUtils.trimWithByteLen(((String) ApplicationContext.getParams("userId")).getBytes(), 32)));
        CavoLayer cavoLayer = this.getlLayer();
        cavoLayer.writeValue(msg, null);
    }

    @Override
    public void updateConfig(AbstractConfig config, CountDownLatch countDownLatch) {
        CavoMessage message = new CavoMessage();
        // The config's command must be a CavoCommand, or this cast throws.
        message.setCommand((CavoCommand) config.getCommand());
        // setCommand must come before wrapBytes, because wrapBytes reads the command id and value
        // into the header.
        message.wrapBytes(config.createBuffer());
        // Every config message gets the one-byte serial 0xAB, the same value CavoFrame records for
        // first frames.
        message.setPacketSerialNumber(new byte[]{(byte) 0xAB});
        message.setAckFrame(false);

        CavoLayer lLayer = this.getlLayer();

        // CavoSmart.syncData passes a null latch, so nothing waits. A real latch is handed to the
        // write task in CavoLayer.
        lLayer.writeValue(message, countDownLatch);
    }

    @Override
    public Service getService() {
        // The same constant whose UUID CavoSmart.getService returns.
        return CavoService.PROTOCOL;
    }

    @Override
    public String getProtocolType() {
        return "A9";
    }
}
