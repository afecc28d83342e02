package com.calrovia.android.ble.core.util;

/**
 * Builds ints from big-endian bytes.
 */
public final class ByteCombiner {

    private ByteCombiner() {
    }

    /**
     * The int whose big-endian bytes are b1 (most significant) to b4: (0, 0x01, 0x02, 0x03) gives
     * 0x010203.
     */
    public static int fromBytes(byte b1, byte b2, byte b3, byte b4) {
        return b1 << 24 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 8 | (b4 & 0xFF);
    }

    /**
     * The int from the first 4 bytes of the array, big-endian.
     *
     * @throws IllegalArgumentException if the array has fewer than 4 bytes
     */
    public static int fromByteArray(byte[] bytes) {
        if (bytes.length < 4) {
            throw new IllegalArgumentException("array too small: " + bytes.length + " < 4");
        }
        return fromBytes(bytes[0], bytes[1], bytes[2], bytes[3]);
    }
}
