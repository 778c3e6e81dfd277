package com.daldato.library.securestorage.utils;

/**
 * Hex encoding.
 */
public class HexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** Lower-case hex, two digits a byte. */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0x0f];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0x0f];
        }
        return new String(out);
    }
}
