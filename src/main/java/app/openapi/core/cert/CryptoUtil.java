package app.openapi.core.cert;

import app.eldaren.LicenseManager;

/** Encrypts data for the host app with the library's cipher, as LicenseManager.decryptToBytes reads it back. */
public class CryptoUtil {

    /** URL-safe Base64 text of the encrypted data; "" when it cannot be encrypted. */
    public static String encrypt(byte[] data) {
        try {
            return new String(LicenseManager.instance.cipher.encrypt("0011", data));
        } catch (Exception e) {
            return "";
        }
    }
}
