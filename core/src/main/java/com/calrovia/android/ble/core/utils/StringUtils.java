package com.calrovia.android.ble.core.utils;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * The longest prefix of {@code s} whose {@code getBytes()} length is at most {@code maxBytes},
     * cut between characters (a surrogate pair is never split). Null gives "".
     */
    public static String trimWithByteLen(String s, int maxBytes) {
        if (s == null || maxBytes <= 0) {
            return "";
        }
        if (s.getBytes().length <= maxBytes) {
            return s;
        }
        int len = 0;
        int end = 0;
        while (end < s.length()) {
            int next = s.offsetByCodePoints(end, 1);
            int charLen = s.substring(end, next).getBytes().length;
            if (len + charLen > maxBytes) {
                break;
            }
            len += charLen;
            end = next;
        }
        return s.substring(0, end);
    }
}
