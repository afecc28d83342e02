/*
 * Decodes Wi-Fi scan results and connection status sent by the scale into one mutable record. The
 * first two bytes, read little-endian, give the packet type, and each type fills different fields.
 * Two records are equal when their bssid bytes match, so scan results can be deduplicated by
 * access point.
 */
package com.calrovia.android.ble.device.fatscale.model.wifi.res;

import com.calrovia.android.ble.device.fatscale.a6.BleWifiCommand;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(of = "bssid")
public class WifiInfo {


     //wifi 名称
     private String ssid;
     //wifi 无线mac地址
     private byte [] bssid;
     // wifi 加密标志
     private int authMode;
     // wifi 信号
     private int rssi;
     // wifi 状态
     private WifiConnectState status;
     private int apConnected;

    /**
     * Packets shorter than five bytes leave every field unchanged, and so does any truncated scan
     * or status packet.
     */
    public void decode(byte [] packet){
        if(packet.length<5){
            return;
        }
        ByteBuffer buffer=ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        int pdu_type=(buffer.getShort(0)& 0xFFFF);


        if(BleWifiCommand.PDU_TYPE_EVT_SCAN_RSP.getCommandValue()==pdu_type){
            // Scan layout is SSID length at byte 4, SSID from byte 5, six bssid bytes, then
            // authMode, rssi and apConnected; with len 4 that ends at byte 17, so 18 = 14+len
            // bytes are needed.
            int len= buffer.get(4) & 0xFF;
            if(packet.length<14+len){
                return;
            }
            byte [] ssids=new byte[len];
            for (int i = 0; i < len; i++) {
                ssids[i]=buffer.get(5+i);
            }

            this.ssid=new String(ssids);
            byte [] bs=new byte[6];

            for (int i = 0; i < 6; i++) {
                bs[i]=buffer.get(5+len+i);
            }
           this.bssid=bs;
            // These three bytes are sign-extended, so an rssi byte of 0xC4 is stored as -60.
            this.authMode=buffer.get(11+len);
            this.rssi=buffer.get(12+len);
            this.apConnected=buffer.get(13+len);
        }
       if(BleWifiCommand.PDU_TYPE_EVT_CONNECT_RSP.getCommandValue()==pdu_type){
           this.status=buffer.get(4)==0?WifiConnectState.CONNECTED:WifiConnectState.DISCONNECTED;
       }
        // The status byte is applied before the length checks, so a packet too short to carry an
        // SSID still updates status.
        if(BleWifiCommand.PDU_TYPE_BLEWIFI_RSP_WIFI_STATUS.getCommandValue()==pdu_type){
            this.status=buffer.get(4)==0?WifiConnectState.CONNECTED:WifiConnectState.DISCONNECTED;
            if(packet.length<6){
                return;
            }
            int len= buffer.get(5) & 0xFF;
            if(packet.length<6+len){
                return;
            }
            byte [] ssids=new byte[len];
            for (int i = 0; i < len; i++) {
                ssids[i]=buffer.get(6+i);
            }
            this.ssid=new String(ssids);
        }

    }

}
