package com.calrovia.android.ble.core.util;

import android.text.TextUtils;

/**
 * Converts a hexadecimal device id into a decimal serial number.
 */
public class DeviceIdConverter {
    /**
     * The first 6 hex digits and the rest are each converted to decimal and padded with zeros to 8 digits.
     */
    public static String converDeviceIdToDeviceSNFor16Digits(String deviceId){
        if(TextUtils.isEmpty(deviceId)){
            return null;
        }

        // Fewer than 6 characters throws StringIndexOutOfBoundsException; exactly 6 leaves an
        // empty suffix, which Integer.parseInt rejects.
        String prefixString=deviceId.substring(0,6);
        String suffixString=deviceId.substring(6);

        // Example: prefix "0000FF" gives 255, padded to "00000255". A suffix above 7FFFFFFF
        // overflows int and throws NumberFormatException.
        String converedPrefixString = String.valueOf(Integer.parseInt(prefixString, 16));
        if(converedPrefixString.length() < 8){
            converedPrefixString = repeatZero(8-converedPrefixString.length())+converedPrefixString;
        }
        String converedSuffixString = String.valueOf( Integer.parseInt(suffixString, 16) );
        if(converedSuffixString.length()<8){
            converedSuffixString = repeatZero( 8-converedSuffixString.length() )+converedSuffixString;
        }
        return converedPrefixString + converedSuffixString;
    }

    /**
     * Returns a string containing n number of zeros
     * @param n Number of zeros for the new string
     * @return  Return a string containing n number of zeros
     */
    private static String repeatZero(int n){
        if(n<=0){
            return "";
        }

        StringBuilder sb = new StringBuilder();
        for(int i=0;i<n;i++){
            sb.append("0");
        }
        return sb.toString();
    }
}
