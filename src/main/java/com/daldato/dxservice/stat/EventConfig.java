package com.daldato.dxservice.stat;

import com.daldato.library.securestorage.utils.Base64;

import java.security.SecureRandom;

/**
 * Report settings: the AES key used when no key can be generated for an event.
 */
public class EventConfig {
    private static String sAESKey;

    /** A random 128-bit AES key, Base64 (as DefaultSender encodes its keys), made once per process. */
    public static synchronized String getAESKeyStr() {
        if (sAESKey == null) {
            byte[] key = new byte[16];
            new SecureRandom().nextBytes(key);
            sAESKey = new String(Base64.encode(key, 0));
        }
        return sAESKey;
    }
}
