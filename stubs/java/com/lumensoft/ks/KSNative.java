/*
 * Stand-in for KSNative (com.lumensoft.ks), a native certificate-store library that no package
 * registry serves. icrpcore derives, from the digits of a one-time auth number, the relay index
 * and the SEED key and IV: index = SHA-1(digits), key and IV = the two halves of SHA-256(digits).
 * The stand-in relay server in stubs/ derives them the same way.
 */
package com.lumensoft.ks;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class KSNative {

    private static KSNative instance;

    /** The loaded library. */
    public static synchronized KSNative a() {
        if (instance == null) {
            instance = new KSNative();
        }
        return instance;
    }

    /** Fills index (20 bytes), key (16) and iv (16) from the first length bytes of digits. */
    public void icrpcore(byte[] index, byte[] key, byte[] iv, byte[] digits, int length) {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(digits, 0, length);
            System.arraycopy(sha1.digest(), 0, index, 0, 20);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(digits, 0, length);
            byte[] material = sha256.digest();
            System.arraycopy(material, 0, key, 0, 16);
            System.arraycopy(material, 16, iv, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
