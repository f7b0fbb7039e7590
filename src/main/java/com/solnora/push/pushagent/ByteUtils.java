package com.solnora.push.pushagent;

/**
 * Byte helpers for the push channel's binary packets.
 */
final class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    static String toHexString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0x0f]).append(HEX[b & 0x0f]);
        }
        return sb.toString();
    }

    static String bytesToString(byte[] data) {
        return toHexString(data);
    }

    static String byteToString(byte b) {
        return toHexString(new byte[] { b });
    }

    /** Big-endian unsigned value of the given bytes (the 2-byte length of a push message). */
    static int bytesToInt(byte[] data) {
        int value = 0;
        for (byte b : data) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }
}
