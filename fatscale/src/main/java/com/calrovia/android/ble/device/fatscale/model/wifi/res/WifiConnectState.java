/*
 * Connection state decoded from a scale's Wi-Fi status packets.
 */
package com.calrovia.android.ble.device.fatscale.model.wifi.res;

public enum  WifiConnectState {
    UNKNOWN,
    //连接
    CONNECTED,
    //断开
    DISCONNECTED;
}
