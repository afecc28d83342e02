package com.calrovia.android.ble.core.util;

/**
 * The helper class for operate the byte array
 */
public final class ByteArrayUtils {
    /**
     * Get the concatenate result of the input byte array
     */
    public static byte[] concat(byte[]... arrays) {
        // No arguments give an empty array; a null array argument throws NullPointerException.
        int len = 0;
        for (byte[] a : arrays) {
            len += a.length;
        }
        byte[] b = new byte[len];
        int offset = 0;
        for (byte[] a : arrays) {
            System.arraycopy(a, 0, b, offset, a.length);
            offset += a.length;
        }
        return b;
    }

    /**
     * Make a new byte array which has a length of [bytelen], the source data of the new array is a part of the input byte array.
     */
    public static byte[] trimWithByteLen(final byte[] data, final int bytelen) {
        // A longer input is cut to bytelen; a shorter one is padded with trailing zeros, e.g. 3
        // bytes into 5 adds two.
        byte[] key = new byte[bytelen];
        System.arraycopy(data, 0, key, 0, Math.min(data.length, key.length));
        return key;
    }
}
