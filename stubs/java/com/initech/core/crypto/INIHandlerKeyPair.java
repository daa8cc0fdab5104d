/*
 * Stand-in for INISAFE's com.initech.core.crypto.INIHandlerKeyPair: private keys kept as
 * password-encrypted PKCS#8 (EncryptedPrivateKeyInfo), read and written with BouncyCastle.
 */
package com.initech.core.crypto;

import com.initech.core.exception.INICoreException;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;

/**
 * Reads and writes password-encrypted PKCS#8 private keys through the BouncyCastle provider;
 * failures while decrypting or encrypting become INICoreException codes 2101 and 2102, while a key
 * file that cannot be read still throws IOException.
 */
public class INIHandlerKeyPair {

    /** Reads and decrypts the key file; a wrong password gives INICoreException "2101". */
    public static PrivateKey loadPrivateKey(String path, String password) throws IOException {
        PKCS8EncryptedPrivateKeyInfo info = new PKCS8EncryptedPrivateKeyInfo(Files.readAllBytes(new File(path).toPath()));
        try {
            return new JcaPEMKeyConverter().setProvider(INICipher.PROVIDER).getPrivateKey(info.decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(INICipher.PROVIDER).build(password.toCharArray())));
        } catch (Exception e) {
            throw new INICoreException("2101", "private key password mismatch or damaged key", e);
        }
    }

    /** The key as EncryptedPrivateKeyInfo (PBES2, AES-256-CBC) under the password. */
    public static byte[] getEncryptedPrivateKey(PrivateKey key, String password) {
        try {
            return new JcaPKCS8EncryptedPrivateKeyInfoBuilder(key).build(new JcePKCSPBEOutputEncryptorBuilder(
                    NISTObjectIdentifiers.id_aes256_CBC).setProvider(INICipher.PROVIDER).build(password.toCharArray())).getEncoded();
        } catch (Exception e) {
            throw new INICoreException("2102", "private key encryption failed", e);
        }
    }
}
