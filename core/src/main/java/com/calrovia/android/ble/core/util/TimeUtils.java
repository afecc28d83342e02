/*
 * Time helpers for device commands. They build a one-byte timezone code, read current calendar
 * fields, and encode seconds either since the Unix epoch or since a 2010 Shanghai epoch as 4-byte
 * arrays. getTimeZone chains getCurrentTimezoneOffset into getTimezoneCode and falls back to a
 * fixed code when parsing fails.
 */
package com.calrovia.android.ble.core.util;

import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.LogCategory;
import com.calrovia.android.ble.core.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * Expects text shaped like "GMT+HH:MM" and converts it to (offset in 15-minute steps + 48) as
     * two hex digits. For "GMT+08:00": 480 / 15 = 32, and 32 + 48 = 80, giving "50". For
     * "GMT-05:30": -330 / 15 = -22, and -22 + 48 = 26, giving "1a". Null, empty or malformed input
     * gives null, with parse errors logged.
     */
    public static String getTimezoneCode(String timezoneBytes) {
        if(timezoneBytes == null || timezoneBytes.length()==0) {
            return null;
        }

        String timezoneCode = null;
        try {
            // Any '-' in the string makes both hours and minutes negative.
            boolean negative = timezoneBytes.contains("-");
            // Dropping the first four characters removes "GMT" and the sign. This leaves "HH:MM",
            // so the hour is at 0–1 and the minutes start at index 3.
            timezoneBytes = timezoneBytes.substring(4); // split 03:00 form GMT+03:00
            String hourString = timezoneBytes.substring(0, 2);
            int hour = Integer.parseInt(hourString);
            String minuteString = timezoneBytes.substring(3);
            int minute = Integer.parseInt(minuteString);
            if(negative) {
                minute = -minute;
                hour = -hour;
            }

            // From here on, hour holds total minutes and then the step count, not hours.
            hour *= 60;
            hour += minute;
            hour /= 15;
            hour += 48;

            // Offsets beyond -12:00 go below zero and are rejected. For example, "GMT-12:15" gives
            // -735 / 15 = -49, and -49 + 48 = -1, so the result is null.
            if(hour<0){
                return null;
            }
            timezoneCode = Integer.toHexString(hour);
            // Pads to two digits, so a code of 5 becomes "05".
            if(timezoneCode.length()<2) {
                timezoneCode = "0" + timezoneCode;
            }
        }catch (Exception e){
            Logger.e(LogCategory.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        return timezoneCode;
    }

    /**
     * 格式如：GMT+08:00
     */
    public static String getCurrentTimezoneOffset() {
        int offsetInMillis = getCurrentTimezoneOffsetInMillis();

        // Hours and minutes are divided with their sign and then made absolute, and the sign is
        // added separately. For example, -12600000 ms gives -3 h and -210 % 60 = -30 min, which
        // becomes "GMT-03:30".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / 3600000), Math.abs((offsetInMillis / 60000) % 60));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
    }

    /**
     * 获取当前时区，相对于UTC的毫秒偏移量
     */
    public static int getCurrentTimezoneOffsetInMillis() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);
        // The offset is taken at the current instant, so it includes any daylight-saving shift in
        // effect now.
        return tz.getOffset(cal.getTimeInMillis());
    }

    /**
     * 获得当前年
     */
    public static int getCurrentYear() {
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        return currentYear;
    }

    /**
     * 获得当前月
     */
    public static int getCurrentMonth() {
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, so 1 is added to give 1–12.
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        return currentMonth;
    }

    /**
     * 获得当前日期
     */
    public static int getCurrentDay() {
        Calendar calendar = Calendar.getInstance();
        int currentDay = calendar.get(Calendar.DATE);
        return currentDay;
    }

    /**
     * 获得当前小时
     */
    public static int getCurrentHour() {
        Calendar calendar = Calendar.getInstance();
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        return currentHour;
    }


    /**
     * 获得当前分钟
     */
    public static int getCurrentMin() {
        Calendar calendar = Calendar.getInstance();
        int currentMinute = calendar.get(Calendar.MINUTE);
        return currentMinute;
    }

    /**
     * 获得当前秒
     */
    public static int getCurrentSecond() {
        Calendar calendar = Calendar.getInstance();
        int currentSecond = calendar.get(Calendar.SECOND);
        return currentSecond;
    }

    /**
     * 获得当前UTC时间 （自  1970 年 1 月 1 日 00:00:00 UTC 起 经过的秒数 ）- 16进制字节数组
     */
    public static byte[] getUtcBytes() {

        // Whole seconds since the Unix epoch are written as hex text. HexUtils widens the text to
        // 8 digits before decoding it into bytes.
        long unixTime =  System.currentTimeMillis()/1000;
        String hex = "";
        hex=  Long.toHexString(unixTime);
        String unixTimeWithCorrectBytes = HexUtils.formatWithZero(hex, 8);

        return HexUtils.decodeHex(unixTimeWithCorrectBytes.toCharArray());
    }

    /**
     * 获得时区的code，时区偏移量（以15分钟为单位，加48）的16进制表示
     */
    public static byte getTimeZone() {
        String offset = TimeUtils.getCurrentTimezoneOffset(); //For example：GMT+08:00
        String timeZoneCode = TimeUtils.getTimezoneCode(offset);
        if (TextUtils.isEmpty(timeZoneCode)) {
            // The fallback "50" is 80, the code the formula above gives for GMT+08:00.
            timeZoneCode = "50";
        }
        return (byte) Integer.parseInt(timeZoneCode, 16);
    }

    /**
     * 获取自 2010-01-01 00:00:00（Asia/Shanghai）起经过的秒数
     * 格式为：4字节的byte数组
     * <p>
     * r[0]是低字节的端。
     * r[3]是高字节的端
     */
    public static byte[] getUTCbytes() {
        //1.获取Date
        Calendar calendar = Calendar.getInstance();//日历对象
        // The fields are not zero-padded, so single digits appear as "3" rather than "03". The
        // lenient numeric parsing of SimpleDateFormat accepts them.
        String year = calendar.get(Calendar.YEAR) + "";//获取年份
        String month = (calendar.get(Calendar.MONTH) + 1) + "";//获取月份
        String day = calendar.get(Calendar.DATE) + "";//获取日
        String hour = calendar.get(Calendar.HOUR_OF_DAY) + "";//小时
        String minute = calendar.get(Calendar.MINUTE) + "";//分
        String second = calendar.get(Calendar.SECOND) + "";//秒
        String date = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
        //2.给date设置格式
        String anotherDate = "2010-01-01 00:00:00";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Both the local wall-clock text and the 2010 start are parsed as Shanghai time. The count
        // therefore treats the device's local reading as Shanghai time.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        //3.设置date之间的间隔长度单位为秒s
        Date now = null;
        Date start = null;
        try {
            now = sdf.parse(date);//当前时间
            start = sdf.parse(anotherDate);//给定时间
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // now and start stay null if parsing fails, so this line then throws
        // NullPointerException.
        long offset = (now.getTime() - start.getTime()) / 1000;//返回的结果是 秒s（sec）
        // The difference in whole seconds is packed low byte first.
        return long2FourBytes(offset);
    }

    /**
     * 将long值的低4字节转为byte数组，r[0]为低字节，r[3]为高字节
     */
    public static byte[] long2FourBytes(long s) {
        // Keeps only the low 32 bits, least significant byte first. For example, 0x12345678
        // becomes [0x78, 0x56, 0x34, 0x12], and any bits above 32 are dropped.
        byte[] buf = new byte[4];
        for (int i = 0; i < 4; i++) {
            int offset = i * 8;
            buf[i] = (byte) ((s >>> offset) & 0xFF);
        }
        return buf;
    }
}
