package com.daldato.dxservice.stat;

import com.daldato.library.securestorage.utils.HexUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers of the report client.
 */
public class EncryptionUtil {

    /** SHA-1 of the bytes as lower-case hex. */
    public static String encryptSHA1(byte[] data) {
        try {
            return HexUtils.byteArrayToHexString(MessageDigest.getInstance("SHA-1").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
