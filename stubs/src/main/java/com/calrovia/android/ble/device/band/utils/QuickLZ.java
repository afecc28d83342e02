/*
 * Stand-in for the QuickLZ compressor that DialFactory calls (not available here). It is not
 * QuickLZ's format: it compresses each block with a plain LZ77 of its own into a self-contained
 * block, little-endian: level (1 byte), block size with this header (4), source size (4), then
 * tokens. A token byte below 0x80 is followed by that many + 1 literal bytes; a token byte of
 * 0x80 or more is a back-reference of (token & 0x7F) + 3 bytes at the 2-byte distance that
 * follows.
 */
package com.calrovia.android.ble.device.band.utils;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class QuickLZ {
    private static final int HEADER = 9;
    private static final int MIN_MATCH = 3;
    private static final int MAX_MATCH = 0x7F + MIN_MATCH;
    private static final int MAX_LITERALS = 0x80;
    private static final int MAX_DISTANCE = 0xFFFF;

    public byte[] compress(byte[] source, int level) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] lastAt = new int[1 << 12];
        Arrays.fill(lastAt, -1);
        int literalStart = 0;
        int i = 0;
        while (i + MIN_MATCH <= source.length) {
            int hash = hash(source, i);
            int candidate = lastAt[hash];
            lastAt[hash] = i;
            int length = 0;
            if (candidate >= 0 && i - candidate <= MAX_DISTANCE) {
                while (length < MAX_MATCH && i + length < source.length
                        && source[candidate + length] == source[i + length]) {
                    length++;
                }
            }
            if (length < MIN_MATCH) {
                i++;
                continue;
            }
            writeLiterals(body, source, literalStart, i);
            int distance = i - candidate;
            body.write(0x80 | (length - MIN_MATCH));
            body.write(distance & 0xFF);
            body.write(distance >>> 8);
            i += length;
            literalStart = i;
        }
        writeLiterals(body, source, literalStart, source.length);
        return ByteBuffer.allocate(HEADER + body.size()).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) level)
                .putInt(HEADER + body.size())
                .putInt(source.length)
                .put(body.toByteArray())
                .array();
    }

    private static void writeLiterals(ByteArrayOutputStream body, byte[] source, int from, int to) {
        while (from < to) {
            int count = Math.min(MAX_LITERALS, to - from);
            body.write(count - 1);
            body.write(source, from, count);
            from += count;
        }
    }

    private static int hash(byte[] source, int i) {
        int value = (source[i] & 0xFF) | (source[i + 1] & 0xFF) << 8 | (source[i + 2] & 0xFF) << 16;
        return (value * 0x9E3779B1) >>> 20;
    }
}
