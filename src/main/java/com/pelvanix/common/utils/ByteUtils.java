package com.pelvanix.common.utils;

import java.nio.ByteBuffer;

/**
 * Packing of two ints into a long (left = high 32 bits) and two chars into an int (left = high 16
 * bits), unsigned views and byte helpers.
 */
public final class ByteUtils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private ByteUtils() {
    }

    public static long packTwoInts(int left, int right) {
        return ((long) left << 32) | (right & 0xFFFFFFFFL);
    }

    public static int getLeftInt(long packed) {
        return (int) (packed >>> 32);
    }

    public static int getRightInt(long packed) {
        return (int) packed;
    }

    public static int packTwoChars(char left, char right) {
        return (left << 16) | right;
    }

    public static char getLeftChar(int packed) {
        return (char) (packed >>> 16);
    }

    public static char getRightChar(int packed) {
        return (char) packed;
    }

    /** @return the int read as unsigned, e.g. -1 gives 4294967295 */
    public static long intToUnsigned(int value) {
        return value & 0xFFFFFFFFL;
    }

    /** @return the lowest bits of the value, e.g. (0x12345678, 24) gives 0x345678 */
    public static long extractNumberOfLowerBits(long value, int bits) {
        return bits >= 64 ? value : value & ((1L << bits) - 1);
    }

    /** @return lower-case hex of the bytes */
    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * Compares the remaining bytes of two buffers as unsigned numbers, byte by byte; a buffer that
     * is a prefix of the other is smaller.
     */
    public static int compareByteBuffers(ByteBuffer a, ByteBuffer b) {
        int n = Math.min(a.remaining(), b.remaining());
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(a.get(a.position() + i) & 0xFF, b.get(b.position() + i) & 0xFF);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.remaining(), b.remaining());
    }

    /** @return the number of bytes in GB (2^30 bytes) */
    public static double toGB(double bytes) {
        return bytes / (1024.0 * 1024.0 * 1024.0);
    }

    /**
     * @return the bytes read as a big-endian int: {0, 0, 0, 7} and {7} both give 7; only the last
     *         four bytes count when there are more
     */
    public static int bytesToInt(com.google.protobuf.ByteString bytes) {
        int value = 0;
        for (int i = Math.max(0, bytes.size() - 4); i < bytes.size(); i++) {
            value = (value << 8) | (bytes.byteAt(i) & 0xff);
        }
        return value;
    }
}
