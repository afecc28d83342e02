/*
 * Turns a hex device id into a 16-digit decimal serial. The first six hex characters and the
 * remainder are each parsed as base-16 ints, then left-padded with zeros to eight decimal digits;
 * an empty or null id gives null.
 */
package com.calrovia.android.ble.core.utils;

import android.text.TextUtils;

/**
 * @description 转换工具
 */

public class ConvertUtil {

    /**
     * 根据设备id 通过算法转换设备SN
     *
     * @param deviceId 设备Id
     * @return 通过算法转换后的设备SN
     */
    public static String converDeviceIdToDeviceSNFor16Digits( String deviceId ) {

        if ( TextUtils.isEmpty( deviceId ) ) {
            return null;
        }
        // Example: "00000A00000B" parses to 10 and 11, giving "00000010" + "00000011" =
        // "0000001000000011".
        int temp1 = Integer.parseInt( deviceId.substring( 0, 6 ), 16 );
        String sn1 = String.valueOf( temp1 );
        if ( sn1.length() < 8 ) {
            sn1 = repeatZero( 8 - sn1.length( ) ) + sn1;
        }
        int temp2 = Integer.parseInt( deviceId.substring( 6 ), 16 );
        String sn2 = String.valueOf( temp2 );
        if ( sn2.length() < 8 ) {
            sn2 = repeatZero( 8 - sn2.length( ) ) + sn2;
        }
        return sn1 + sn2;
    }

    /**
     * Returns n zeros, or an empty string when n is zero or negative.
     */
    private static String repeatZero( int n ) {
        if ( n <= 0 ) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for ( int i = 0; i < n; i++ ) {
            sb.append( "0" );
        }
        return sb.toString();
    }
}
