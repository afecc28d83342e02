/*
 * Time helpers for the device protocol. They build offset strings and one-byte timezone codes,
 * read fields of the current local date, and encode the current time as 4-byte values. getTimeZone
 * chains getCurrentTimezoneOffset into getTimezoneCode, so the "GMT±hh:mm" string built by the
 * first must keep the fixed character positions the second parses. MaskCode only holds bit masks
 * as int constants.
 */
package com.calrovia.android.ble.core.utils;

import android.text.TextUtils;

import com.annimon.stream.Optional;
import com.calrovia.android.ble.core.log.EventType;
import com.calrovia.android.ble.core.log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    private static final int MINUTES_OF_HOUR = 60;
    private static final long MILLS_OF_MINUTES = 60 * 1000;
    private static final long MILLS_OF_HOUR = MINUTES_OF_HOUR * MILLS_OF_MINUTES;

    public static class MaskCode {
        public static final int SAVE_HIGH_8_BIT = 0xFF000000;
        public static final int SAVE_SECONDLY_HIGH_8_BIT = 0xFF0000;
        public static final int SAVE_SECONDLY_LOW_8_BIT = 0xFF00;
        public static final int SAVE_LOW_8_BIT = 0xFF;
        public static final int SAVE_LOW_16_BIT = 0xFFFF;
        public static final int SAVE_LOW_32_BIT = 0xFFFFFFFF;
        public static final int SAVE_HIGH_4_BIT = 0xF000;
        public static final int SAVE_LOW_12_BIT = 0x0FFF;
        public static final int SAVE_13TO15_BIT = 0x7000;
        public static final int SAVE_LOW_11_BIT = 0x7FF;
        public static final int SAVE_16TH_BIT = 0x8000;
        public static final int SAVE_12TH_BIT = 0x800;
        public static final int SAVE_LOW_4_BIT = 0x0F;

    }

    private DateUtils() {
    }

    /**
     * Expects "GMT±hh:mm": characters 4–5 are the hours and everything from index 7 is the
     * minutes, and a '-' anywhere makes both negative. The offset in quarter hours is shifted by
     * 48, so GMT+08:00 gives 480/15 + 48 = 80, hex "50", and GMT-04:30 gives -270/15 + 48 = 30,
     * hex "1e". A negative code gives null, parse errors are logged and also leave null, and codes
     * below 16 get a leading zero.
     */
    public static String getTimezoneCode(String timezoneId) {
        if (timezoneId == null || timezoneId.length() == 0)
            return null;
        String result = null;
        try {
            boolean isNegative = timezoneId.contains("-");
            int h = Integer.parseInt(timezoneId.substring(4, 6));
            int min = Integer.parseInt(timezoneId.substring(7));
            if (isNegative) {
                min = -min;
                h = -h;
            }
            int timezone = (h * MINUTES_OF_HOUR + min) / 15 + 48;
            if (timezone < 0) {
                return null;
            } else {
                result = Integer.toHexString(timezone);
                if (result.length() < 2) {
                    result = "0" + result;
                }
            }
        } catch (Exception e) {
            Log.e(EventType.NOR, Optional.ofNullable(e.getMessage()).orElse("NPE"));
        }
        // GMT-04:00
        return result;
    }

    public static String getCurrentTimezoneOffset() {
        int offsetInMillis = getCurrentTimezoneOffsetInMillis();
        // Division by the hour and minute lengths keeps whole parts, and abs drops the sign that
        // is added back next. For +19,800,000 ms this gives 5 and 330 % 60 = 30, so "05:30"; for
        // -12,600,000 ms, -3 and -30 become "03:30".
        String offset = String.format("%02d:%02d", Math.abs(offsetInMillis / MILLS_OF_HOUR), Math.abs((offsetInMillis / MILLS_OF_MINUTES) % MINUTES_OF_HOUR));
        offset = "GMT" + (offsetInMillis >= 0 ? "+" : "-") + offset;

        return offset;
    }

    public static int getCurrentTimezoneOffsetInMillis() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = Calendar.getInstance(tz);

        // The offset is taken for the current instant, so any daylight saving in force now is
        // included.
        return tz.getOffset(cal.getTimeInMillis());
    }

    public static int getCurrentYear() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.YEAR);
    }

    /**
     * current month, starting from 1
     */
    public static int getCurrentMonth() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.MONTH) + 1;
    }

    public static int getCurrentDay() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.DAY_OF_MONTH);
    }

    public static int getCurrentHour() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY);
    }

    public static int getCurrentMin() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.MINUTE);
    }

    public static int getCurrentSecond() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.SECOND);
    }

    public static byte[] getUtcBytes() {
        String utcStr = "";
        Calendar cal = Calendar.getInstance();
        // Whole seconds since the Unix epoch as hex, passed through DataUtils.formatWithZero with
        // width 8 and then decoded to bytes by DataUtils.decodeHex.
        utcStr = Long.toHexString(cal.getTimeInMillis() / 1000);
        utcStr = DataUtils.formatWithZero(utcStr, 8);

        return DataUtils.decodeHex(utcStr.toCharArray());
    }

    /**
     * 获取时区ID，默认中国 * @return
     */
    public static byte getTimeZone() {
        // Falls back to code "50", the GMT+08:00 value traced above, when getTimezoneCode gives
        // null or empty. The hex code is then parsed and narrowed to a byte.
        String timeZoneHexStr = getTimezoneCode(getCurrentTimezoneOffset());
        if (TextUtils.isEmpty(timeZoneHexStr)) {
            timeZoneHexStr = "50"; // use 中国（+08:00） 时区，避免报错
        }
        return (byte) Integer.parseInt(timeZoneHexStr, 16);
    }


     /**
      * Rebuilds the default-zone wall-clock fields as text and parses them as Asia/Shanghai time.
      * It then counts whole seconds from the fixed start string, read in that same zone, so the
      * count follows the local clock reading. Unpadded fields such as a one-digit month still
      * parse, because numeric fields accept fewer digits. The count is packed little-endian by
      * long2FourBytes.
      */
     public static byte[] getUTCbytes(){
         Calendar calendar= Calendar.getInstance();
         String year=calendar.get(Calendar.YEAR)+"";
         String month=(calendar.get(Calendar.MONTH)+1)+"";
         String day=calendar.get(Calendar.DAY_OF_MONTH)+"";
         String hour=calendar.get(Calendar.HOUR_OF_DAY)+"";
         String minute=calendar.get(Calendar.MINUTE)+"";
         String second=calendar.get(Calendar.SECOND)+"";
         String formatStr=year+"-"+month+"-"+day+" "+hour+":"+minute+":"+second;
         String standard = "2010-01-01 00:00:00" ;

         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
         TimeZone timeZone = TimeZone.getTimeZone("Asia/Shanghai");
         sdf.setTimeZone(timeZone);
         Date now = null;
         Date start = null;
         try {
             now=sdf.parse(formatStr);
             start = sdf.parse(standard);
         } catch (ParseException e) {
             e.printStackTrace();
         }
         long elapsed = now.getTime()-start.getTime();
         // 当前时间和2010.1.1之间的秒数
         elapsed = elapsed/1000 ;
         return long2FourBytes(elapsed);
    }

    // 将Long型数值转换为4个字节的Byte数组表示
    public static byte[] long2FourBytes(long data) {
        byte[] bytes = new byte[4];

        data &= 0xFFFFFFFF;
        bytes[0] = (byte) (data & 0xFF);
        bytes[1] = (byte) ((data & 0xFF00) >>> 8);
        bytes[2] = (byte) ((data & 0xFF0000) >>> 16);
        bytes[3] = (byte) ((data & 0xFF000000) >>> 24);

        return bytes;
    }
}
