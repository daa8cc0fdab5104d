/*
 * Stand-in for INISAFE's com.initech.core.wrapper.pkcs.pkcs5.PKCS5Manager: PKCS#5 PBKDF2, handed
 * on to the JDK.
 */
package com.initech.core.wrapper.pkcs.pkcs5;

import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class PKCS5Manager {

    /**
     * PBKDF2 over the password with the salt. The MAC is named INISAFE's way, "HMACwithSHA1"; the
     * key is as long as that MAC's output.
     */
    public byte[] createDerivedKey2(byte[] salt, String password, String mac, int iterations) throws GeneralSecurityException {
        String hash = mac.substring(mac.toLowerCase().indexOf("with") + 4).toUpperCase();
        int length = hash.equals("SHA1") ? 160 : Integer.parseInt(hash.substring(3));
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmac" + hash);
        return factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, iterations, length)).getEncoded();
    }
}
