/*
 * Maps 16-bit Wi-Fi configuration command codes to handlers that update the device from a
 * reassembled message. Request codes and UNKNOWN keep the empty base process, so receiving them
 * does nothing. Response codes decode WifiInfo from the full message and, when a setting latch is
 * set, count it down so a waiting caller can continue.
 */
package com.calrovia.android.ble.core.serializer;

import com.calrovia.android.ble.core.aggregate.BleDevice;
import com.calrovia.android.ble.core.application.model.wifi.res.WifiInfo;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import io.reactivex.Emitter;

public enum BleWifiCommand {
    UNKNOWN(-1),
    PDU_TYPE_CMD_SCAN_REQ(0x00),
    PDU_TYPE_CMD_CONNECT_REQ(0x01),
    PDU_TYPE_CMD_BLEWIFI_REQ_WIFI_STATUS(0x06),
    PDU_TYPE_RESET_WIFI_REQ(0x07),
    PDU_TYPE_EVT_SCAN_RSP(0x1000) {
        @Override
        public void process(BleDevice device, byte[] data) {
            super.process(device, data);
            // Scan results go to the device's emitter, one WifiInfo per message, and are dropped
            // when no emitter is set.
            Emitter<WifiInfo> emitter = device.getWifiInfoEmitter();
            if (emitter != null) {
                WifiInfo wifiInfo = new WifiInfo();
                wifiInfo.decode(data);
                emitter.onNext(wifiInfo);
            }

            // The latch is counted down once per scan-result message.
            if (device.getSettingCountDownLatch() != null) {
                device.getSettingCountDownLatch().countDown();
            }
        }
    },
    /**
     * Scan end only runs the empty base handler.
     */
    PDU_TYPE_EVT_SCAN_END(0x1001) {
        @Override
        public void process(BleDevice device, byte[] data) {
            super.process(device, data);
        }
    },
    PDU_TYPE_EVT_CONNECT_RSP(0x1002) {
        @Override
        public void process(BleDevice device, byte[] data) {
            super.process(device, data);
            DeviceInfo deviceInfo = device.getDeviceInfo();
            // The response decodes into the device's stored WifiInfo, creating and storing one
            // first if none exists.
            WifiInfo wifiInfo = deviceInfo.getWifiInfo();
            if (wifiInfo == null) {
                wifiInfo = new WifiInfo();
                deviceInfo.setWifiInfo(wifiInfo);
            }
            wifiInfo.decode(data);


            if (device.getSettingCountDownLatch() != null) {
                device.getSettingCountDownLatch().countDown();
            }
        }
    },
    PDU_TYPE_BLEWIFI_RSP_WIFI_STATUS(0x1007) {
        @Override
        public void process(BleDevice device, byte[] data) {
            super.process(device, data);
            DeviceInfo deviceInfo = device.getDeviceInfo();
            WifiInfo wifiInfo = deviceInfo.getWifiInfo();
            if (wifiInfo == null) {
                wifiInfo = new WifiInfo();
                deviceInfo.setWifiInfo(wifiInfo);
            }
            wifiInfo.decode(data);

            if (device.getSettingCountDownLatch() != null) {
                device.getSettingCountDownLatch().countDown();
            }
        }
    },

    PDU_TYPE_RESET_WIFI_RES(0x1008) {
        @Override
        public void process(BleDevice device, byte[] data) {
            super.process(device, data);
            // The status byte follows the 2-byte command and 2-byte length. A status of 0 clears
            // the stored WifiInfo and the scan cache, and this response never touches the latch.
            byte status = data[4];
            DeviceInfo deviceInfo = device.getDeviceInfo();
            if (status == 0x00) {
                deviceInfo.setWifiInfo(null);
                device.getWifiScanCache().clear();
            }
        }
    },

    ;

    int cmd;

    BleWifiCommand(int cmd) {
        this.cmd = cmd;
    }

    public int getCmd() {
        return cmd;
    }

    /**
     * The default handler does nothing; only the constants with bodies override it.
     */
    public void process(BleDevice device, byte[] data) {

    }

    /**
     * Linear search over all constants; any unmatched code gives UNKNOWN, whose handler is a
     * no-op. A code read as unsigned 16 bits can never match UNKNOWN's -1.
     */
    public static BleWifiCommand fromCmd(int cmd) {
        for (BleWifiCommand packetProfile: values()) {
            if (packetProfile.cmd == cmd) {
                return packetProfile;
            }
        }
        return UNKNOWN;
    }
}
