/*
 * Stand-in for INISAFE's com.initech.core.crypto.INICipher: symmetric keys and ciphers by
 * transformation name ("SEED/CBC/PKCS5Padding", "SEED/OFB128", ...). It hands on to
 * BouncyCastle, which has SEED. Failures come out as the unchecked INICoreException.
 */
package com.initech.core.crypto;

import com.initech.core.exception.INICoreException;
import com.initech.cryptox.SecretKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class INICipher {

    /** The provider that every class of this replacement hands its work on to. */
    public static final Provider PROVIDER = new BouncyCastleProvider();

    /** Key length of the 128-bit block ciphers (SEED) that the callers name. */
    private static final int KEY_LENGTH = 16;

    /** The replacement's own key for data that it protects with its built-in password. */
    private static final byte[] PASSWORD_KEY = sha256("com.initech replacement password key");

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A new random key for the algorithm. */
    public SecretKey Symmetric_makeSessionKey(String algorithm) {
        byte[] key = new byte[KEY_LENGTH];
        RANDOM.nextBytes(key);
        return new SecretKey(key, algorithm);
    }

    /** A key from the given bytes; longer material is cut to the algorithm's key length. */
    public SecretKey Symmetric_makeSessionKey(byte[] material, String algorithm) {
        byte[] key = material.length > KEY_LENGTH ? Arrays.copyOf(material, KEY_LENGTH) : material;
        return new SecretKey(key, algorithm);
    }

    public byte[] Symmetric_encrypt(javax.crypto.SecretKey key, byte[] iv, String transformation, byte[] data) {
        return run(Cipher.ENCRYPT_MODE, key.getEncoded(), iv, transformation, data);
    }

    public byte[] Symmetric_decrypt(javax.crypto.SecretKey key, byte[] iv, String transformation, byte[] data) {
        return run(Cipher.DECRYPT_MODE, key.getEncoded(), iv, transformation, data);
    }

    /** Decrypts data that was encrypted under the replacement's built-in password key. */
    public byte[] doPassword_decrypt(byte[] data, String transformation) {
        return run(Cipher.DECRYPT_MODE, Arrays.copyOf(PASSWORD_KEY, KEY_LENGTH),
                Arrays.copyOfRange(PASSWORD_KEY, KEY_LENGTH, 2 * KEY_LENGTH), transformation, data);
    }

    /**
     * A transformation without padding, INISAFE's "SEED/OFB128", is a stream mode and gets none.
     * A longer IV than the cipher's block is cut to the block.
     */
    private static byte[] run(int mode, byte[] key, byte[] iv, String transformation, byte[] data) {
        try {
            String name = transformation.split("/").length == 2 ? transformation + "/NoPadding" : transformation;
            Cipher cipher = Cipher.getInstance(name, PROVIDER);
            String algorithm = transformation.split("/")[0];
            byte[] blockIv = Arrays.copyOf(iv, Math.min(iv.length, cipher.getBlockSize()));
            cipher.init(mode, new SecretKeySpec(key, algorithm), new IvParameterSpec(blockIv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new INICoreException("1100", transformation + ": " + e.getMessage(), e);
        }
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
