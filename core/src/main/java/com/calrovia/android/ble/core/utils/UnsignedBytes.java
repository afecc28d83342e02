package com.calrovia.android.ble.core.utils;

/**
 * Utility methods for treating the sign bit of bytes as a value, rather than only a placeholder.
 */
public final class UnsignedBytes {
    private UnsignedBytes() {
    }

    /**
     * A (bit-masking) mask for bytes.
     */
    private static final int UNSIGNED_MASK = 0xff;

    /**
     * Returns the value of the given {@code byte} as an integer, when treated as unsigned.
     */
    public static int toInt(byte value) {
        // Ranges 0 to 255: (byte) 0xF0, which is -16, becomes 240.
        return value & UNSIGNED_MASK;
    }
}
