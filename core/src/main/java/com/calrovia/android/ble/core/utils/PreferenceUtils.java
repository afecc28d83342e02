/*
 * Wraps one private SharedPreferences file, opened through the static ApplicationContext.context,
 * which must be set before any call. On top of plain string and int get/put, it keeps authorised
 * MACs as one concatenated string, a comma-separated log of recent scan start times used to
 * throttle scans, and per-MAC device fields under "field_mac" keys. Writes use commit, so each one
 * is synchronous and returns whether it succeeded.
 */
package com.calrovia.android.ble.core.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.annimon.stream.Stream;
import com.calrovia.android.ble.core.application.ApplicationContext;
import com.calrovia.android.ble.core.valueobject.DeviceInfo;

import java.util.List;

public class PreferenceUtils {



    public static String PREFERENCE_NAME = "TrineaAndroidCommon";


    private static final String SCAN_CONTROL = "scan_control";

    private static final int NUM_SCAN_DURATIONS_KEPT = 5;

    private static final long EXCESSIVE_SCANNING_PERIOD_MS = 30 * 1000;

    private PreferenceUtils() {
        throw new AssertionError();
    }

    public static boolean putString(String key, String value) {
        SharedPreferences settings = ApplicationContext.context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        return editor.commit();
    }


    public static boolean putInt(String key, int value) {
        SharedPreferences settings = ApplicationContext.context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        SharedPreferences settings = ApplicationContext.context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return settings.getString(key, defaultValue);
    }

    public static int getInt(String key) {
        return getInt(key, -1);
    }

    public static int getInt(String key, int defaultValue) {
        SharedPreferences settings = ApplicationContext.context.getSharedPreferences(PREFERENCE_NAME, Activity.MODE_PRIVATE);
        return settings.getInt(key, defaultValue);
    }



    /**
     * Tests substring containment against the concatenated string, which has no separators between
     * MACs.
     */
    public static boolean authedDevice(String mac) {

        String acl_device = getString("ACL_DEVICE");
        if (TextUtils.isEmpty(acl_device)) {
            return false;
        }
        return acl_device.contains(mac);
    }

    public static void addAuthDevice(String mac) {
        String acl_device = getString("ACL_DEVICE", "");

        // Appends with no separator, so adding the same MAC twice stores it twice.
        putString("ACL_DEVICE", acl_device.concat(mac));
    }

    /**
     * Allows at most five scans in any 30-second window. Stored times 30 s old or more are
     * dropped, and with four or fewer left the scan runs now. Otherwise the delay lets the first
     * kept entry age out, plus 100 ms: if it is 10 s old, the delay is 30,000 − 10,000 + 100 =
     * 20,100 ms, and the planned start time is stored instead of now.
     */
    public static long scanDelay() {
        String scanStr = getString(SCAN_CONTROL);
        if (TextUtils.isEmpty(scanStr)) { // 第一次扫描，记录开始时间
            putString(SCAN_CONTROL, String.valueOf(System.currentTimeMillis()));
            return 0;
        }

        long currentTime = System.currentTimeMillis();
        List<Long> scanTimes = Stream.of(scanStr.split(","))
                .map(value -> Long.parseLong(value))
                .filter(time -> currentTime - time < EXCESSIVE_SCANNING_PERIOD_MS)
                .toList();

        if (scanTimes.size() <= NUM_SCAN_DURATIONS_KEPT - 1) {// 5 次保存,第一次第4次扫描，直接加入
            scanTimes.add(currentTime);
            putString(SCAN_CONTROL, TextUtils.join(",", scanTimes));
            return 0;
        }

        long delay = EXCESSIVE_SCANNING_PERIOD_MS - (currentTime - scanTimes.get(0)) + 100;
        scanTimes.add(currentTime + delay);

        putString(SCAN_CONTROL, TextUtils.join(",", scanTimes));
        return delay;
    }

    /**
     * deviceId is written only when non-null, so an earlier id for this MAC survives. The other
     * three fields are overwritten each time, each with its own commit.
     */
    public static void cacheDeviceInfo(String mac, DeviceInfo deviceInfo) {
        putString("deviceName_" + mac, deviceInfo.getDeviceName());
        putString("protocolType_" + mac, deviceInfo.getProtocolType());
        putString("deviceType_" + mac, deviceInfo.getDeviceType());
        if(deviceInfo.getDeviceId() !=null){
            putString("deviceId_" + mac, deviceInfo.getDeviceId());
        }
    }

    public static String getDeviceName(String mac) {
        return getString("deviceName_" + mac);
    }

    public static String getDeviceId(String mac) {
        return getString("deviceId_" + mac);
    }

    public static String getProtocolType(String mac) {
        return getString("protocolType_" + mac, null);
    }

    public static String getDeviceType(String mac) {
        return getString("deviceType_" + mac, null);
    }

    /**
     * Writing null for a key removes it, as SharedPreferences.Editor.putString defines, so each
     * bonded MAC's cached name is cleared.
     */
    public static void clearDeviceName(List<String> bondedMacs) {
        if (bondedMacs == null || bondedMacs.size() == 0) {
            return;
        }

        for (String mac : bondedMacs) {
            putString("deviceName_" + mac, null);
        }
    }

}
