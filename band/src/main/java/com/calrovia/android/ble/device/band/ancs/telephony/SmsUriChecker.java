package com.calrovia.android.ble.device.band.ancs.telephony;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsUriChecker {

    public static boolean checkSmsUriFormat(Uri uri) {
        if (uri == null || uri.toString().length() == 0) {
            return false;
        }
        // Example：content://sms/sent/0
        String regEx = "\\d+$";
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(uri.toString());
        return m.find();
    }
}
