/*
 * Stand-in for INISAFE's com.initech.core.crypto.INIMessageDigest: a digest by INISAFE's
 * algorithm name ("SHA1", "SHA256", ...), handed on to BouncyCastle.
 */
package com.initech.core.crypto;

import com.initech.core.exception.INICoreException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class INIMessageDigest {

    public byte[] doDigest(byte[] data, String algorithm) {
        try {
            // INISAFE writes SHA-2 names without the hyphen
            String name = algorithm.toUpperCase().matches("SHA\\d+") ? "SHA-" + algorithm.substring(3) : algorithm;
            return MessageDigest.getInstance(name, INICipher.PROVIDER).digest(data);
        } catch (GeneralSecurityException e) {
            throw new INICoreException("1200", algorithm + ": " + e.getMessage(), e);
        }
    }
}
