package com.daldato.library.securestorage.utils;

/**
 * Base64 with android.util.Base64 flags; hands on to android.util.Base64.
 */
public class Base64 {

    public static byte[] encode(byte[] input, int flags) {
        return android.util.Base64.encode(input, flags);
    }

    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
