/*
 * Keeps one side's RSA private key, local and remote public keys or certificates, and a symmetric
 * key with its IV, each with a "previous" slot that receives the value it replaces. The
 * constructor fills the symmetric map with built-in defaults, then creates a KeyExchange and hands
 * it this manager. loadKeys fills the fields either from the configured files (null argument) or
 * from a supplied map, and can write changed values back to disk. The symmetric key file holds IV
 * and key encrypted with SEED/CBC under a key derived from password material; saveSymmetricKey
 * writes the layout that loadSymmetricKey reads, in one of two modes chosen by
 * config.legacyKeyDerivation.
 */
package app.security.keystore;

import app.codec.format.RandomSource;
import app.codec.format.RsaKeyCodec;
import app.handshake.exception.CryptoException;
import com.initech.core.crypto.INICipher;
import com.initech.core.crypto.INIHandlerKeyPair;
import com.initech.core.crypto.INIMessageDigest;
import com.initech.core.util.Base64Util;
import com.initech.core.util.FileUtil;
import com.initech.core.util.LogUtil;
import com.initech.core.wrapper.pkcs.pkcs5.PKCS5Manager;
import com.initech.core.wrapper.util.Hex;
import com.initech.core.x509.x509CertificateInfo;
import com.initech.cryptox.SecretKey;
import com.initech.inibase.logger.Logger;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Holds the live key material plus a one-step history; loadKeys is the only shown method that
 * moves values between the current and previous fields.
 */
public class KeyManager implements KeyStorage
{
    public static Logger log = Logger.getLogger(KeyManager.class);

    /**
     * When loadKeys reads files, each previous field is set to the same object as its current one;
     * when it merges a map, the previous field takes the old current value just before it is
     * replaced.
     */
    public PrivateKey localPrivateKey = null;
    public X509Certificate localCertificate = null;
    public java.security.PublicKey localPublicKey = null;
    public X509Certificate remoteCertificate = null;
    public java.security.PublicKey remotePublicKey = null;
    /**
     * Maps "SYMMETRIC_KEY" and "SYMMETRIC_IV" to byte arrays; it is replaced with a new map rather
     * than edited, so an older map kept in previousSymmetricKeys keeps its contents.
     */
    public HashMap symmetricKeys = null;
    public PrivateKey previousPrivateKey = null;
    public X509Certificate previousLocalCertificate = null;
    public java.security.PublicKey previousLocalPublicKey = null;
    public X509Certificate previousRemoteCertificate = null;
    public java.security.PublicKey previousRemotePublicKey = null;
    public HashMap previousSymmetricKeys = null;

    public PrivateKey pendingPrivateKey = null;
    public X509Certificate pendingCertificate = null;
    public RSAPublicKey pendingRsaPublicKey = null;
    public X509Certificate pendingRemoteCertificate = null;
    public RSAPublicKey pendingRemoteRsaPublicKey = null;

    public HashMap symmetricKeyCache = null;

    public INICipher cipher = new INICipher();
    public RandomSource randomSource = new RandomSource();
    public KeyConfig config;
    public KeyExchange keyExchange;
    /**
     * Set lazily by loadSymmetricKey's legacy branch; saveSymmetricKey's legacy branch reads it
     * but never fills it, so in that mode a load has to run first on the same instance.
     */
    public String derivedKeyInput = null;

    /**
     * These two arrays are the entries placed in symmetricKeys by the constructor and stay in use
     * until a key file or a key map replaces them.
     */
    public byte[] defaultIv = "INISAFE NETWORK.".getBytes();
    public byte[] defaultKey = {
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00
    };

    /**
     * The symmetric map is filled before this object is passed to keyExchange.init, so anything
     * the exchange reads from the manager during init finds a default key and IV; init runs before
     * configure.
     */
    public KeyManager(KeyConfig config)
    {
        this.config = config;

        symmetricKeys = new HashMap();
        symmetricKeys.put("SYMMETRIC_KEY", defaultKey);
        symmetricKeys.put("SYMMETRIC_IV", defaultIv);

        keyExchange = KeyExchange.create(config.context);
        keyExchange.init(config.handshakeConfig, config, this);
        keyExchange.configure(config.handshakeConfig);
    }

    
    /**
     * With a null argument, loads every configured file in turn; otherwise merges the given map,
     * checking each of its entries on its own and persisting changed ones when config.autoSave is
     * set.
     */
    public void loadKeys(HashMap keys)
    {
        StringBuffer logKey = new StringBuffer();

        if(keys == null)
        {
            logKey.append("[Load File Key Info]\n");

            try
            {
                // A null or blank path skips that entry and leaves the field as it was, so a
                // partial configuration is accepted.
                if(config.privateKeyPath != null
                        && config.privateKeyPath.trim().length() > 0) {
                    // The raw bytes are read up front so the fallback below can decode them if the
                    // password-protected load fails.
                    byte arrayPrivate[] = readFile(config.privateKeyPath);
                    try {
                        localPrivateKey = INIHandlerKeyPair.loadPrivateKey(config.privateKeyPath, config.privateKeyPassword);
                        previousPrivateKey = localPrivateKey;
                    } catch (Exception e) {// fall back to decoding the raw key bytes
                        // When the password-based load throws, the same file is decoded as a plain
                        // encoded RSA private key; if that throws too, the outer catch ends
                        // loading.
                        localPrivateKey = RsaKeyCodec.decodePrivateKey(arrayPrivate);
                        previousPrivateKey = localPrivateKey;
                    }

                    logKey.append(" - Local Private Key : [hidden]").append("\n");
                }

                if(config.localCertPath != null
                        && config.localCertPath.trim().length() > 0) {
                    // With storage type "CERT" the file is a certificate and the public key comes
                    // from it; any other value treats the file as an encoded public key and leaves
                    // the certificate field untouched.
                    if("CERT".equalsIgnoreCase(config.storageType)) {
                        X509Certificate cert = x509CertificateInfo.loadCertificateFromFile(config.localCertPath);
                        localCertificate = cert;
                        previousLocalCertificate = cert;
                        localPublicKey = cert.getPublicKey();
                        previousLocalPublicKey = localPublicKey;

                        logKey.append(" - Local Certificate : " + Hex.dumpHex(localCertificate.getEncoded()))
                                .append("\n");
                        logKey.append(" - Local PublicKey : " + Hex.dumpHex(localPublicKey.getEncoded()))
                                .append("\n");
                    } else {
                        localPublicKey = RsaKeyCodec.decodePublicKey(readFile(config.localCertPath));
                        previousLocalPublicKey = localPublicKey;

                        logKey.append(" - Local PublicKey : " + Hex.dumpHex(localPublicKey.getEncoded()))
                                .append("\n");
                    }
                }

                if(config.remoteCertPath != null
                        && config.remoteCertPath.trim().length() > 0) {
                    if("CERT".equalsIgnoreCase(config.storageType)) {
                        X509Certificate cert = x509CertificateInfo.loadCertificateFromFile(config.remoteCertPath);
                        remoteCertificate = cert;
                        previousRemoteCertificate = cert;
                        remotePublicKey = cert.getPublicKey();
                        previousRemotePublicKey = remotePublicKey;

                        logKey.append(" - Remote Certificate : " + Hex.dumpHex(remoteCertificate.getEncoded()))
                                .append("\n");
                        logKey.append(" - Remote PublicKey : " + Hex.dumpHex(remotePublicKey.getEncoded()))
                                .append("\n");
                    } else {
                        remotePublicKey = RsaKeyCodec.decodePublicKey(readFile(config.remoteCertPath));
                        previousRemotePublicKey = remotePublicKey;

                        logKey.append(" - Remote PublicKey : " + Hex.dumpHex(remotePublicKey.getEncoded()))
                                .append("\n");
                    }
                }

                if(config.symmetricKeyPath != null
                        && config.symmetricKeyPath.trim().length() > 0) {
                    // Decrypts the key file with loadSymmetricKey, which replaces the whole map
                    // including the IV.
                    symmetricKeys = loadSymmetricKey(readFile(config.symmetricKeyPath));
                    previousSymmetricKeys = symmetricKeys;

                    logKey.append(" - Symmetric KEY : [hidden]").append("\n");
                    logKey.append(" - Symmetric IV : "+ Hex.dumpHex((byte[]) symmetricKeys.get("SYMMETRIC_IV"))).append("\n");

                }

                log.debug(logKey.toString());
            }
            catch (Exception e)
            {
                // A failure in any step stops the remaining file loads and skips the debug
                // summary; fields already set keep their new values.
                LogUtil.writeStackTrace(log, e);
                return;
            }
        }
        else
        {
            // Each entry below sits in its own try block, so a bad or wrongly typed entry is
            // logged and the later entries are still processed.
            logKey.append("[Paccel Load Key Info]\n");

            try
            {
                PrivateKey pk = (PrivateKey) keys.get("LOCAL_PRIVATE_KEY");
                if (pk != null)
                {
                    // Keys are compared by their encoded bytes; an equal key does nothing, so
                    // neither a file write nor a shift into the previous slot happens for a repeat
                    // value.
                    if (localPrivateKey == null || !Arrays.equals(pk.getEncoded(), localPrivateKey.getEncoded()))
                    {
                        if(config.autoSave)
                        {
                            // The existing file is backed up before the encrypted key, protected
                            // with the configured private key password, overwrites it.
                            FileUtil.backupFile(config.privateKeyPath);

                            byte[] encrypted = INIHandlerKeyPair.getEncryptedPrivateKey(pk, config.privateKeyPassword);
                            writeFile(config.privateKeyPath, encrypted);
                        }

                        logKey.append(" - Local Private Key : [hidden]").append("\n");

                        previousPrivateKey = localPrivateKey;
                        localPrivateKey = pk;
                    }
                }
            }
            catch (Exception e)
            {
                log.error("[Load]Local PrivateKey Fail");
                LogUtil.writeStackTrace(log, e);
            }

            try
            {
                X509Certificate cert = (X509Certificate) keys.get("LOCAL_CERTIFICATE");
                if(cert != null)
                {
                    if(localCertificate == null || !Arrays.equals(cert.getEncoded(), localCertificate.getEncoded()))
                    {
                        // Certificates are written only in "CERT" storage and bare public keys
                        // only in "KEY" storage (below), matching how the file branch reads the
                        // same paths; in any other storage type neither is persisted.
                        if(config.autoSave && "CERT".equalsIgnoreCase(config.storageType))
                        {
                            FileUtil.backupFile(config.localCertPath);
                            writeFile(config.localCertPath, cert.getEncoded());
                        }

                        logKey.append(" - Local Certificate : " + Hex.dumpHex(cert.getEncoded())).append("\n");

                        previousLocalCertificate = localCertificate;
                        localCertificate = cert;
                    }
                }
            }
            catch (Exception e)
            {
                log.error("[Load]Local Certificate Fail");
                LogUtil.writeStackTrace(log, e);
            }

            try
            {
                java.security.PublicKey pk = (java.security.PublicKey) keys.get("LOCAL_PUBLIC_KEY");

                if (pk != null)
                {
                    if (localPublicKey == null || !Arrays.equals(pk.getEncoded(), localPublicKey.getEncoded()))
                    {
                        if (config.autoSave && "KEY".equalsIgnoreCase(config.storageType))
                        {
                            // In "KEY" storage the public key's encoded bytes go to the path the
                            // file branch decodes with RsaKeyCodec.decodePublicKey.
                            FileUtil.backupFile(config.localCertPath);
                            writeFile(config.localCertPath, pk.getEncoded());
                        }

                        logKey.append(" - Local PublicKey : " + Hex.dumpHex(pk.getEncoded())).append("\n");

                        previousLocalPublicKey = localPublicKey;
                        localPublicKey = pk;
                    }
                }
            }
            catch (Exception e)
            {
                log.error("[Load]Local PublicKey Fail");
                LogUtil.writeStackTrace(log, e);
            }

            try
            {
                X509Certificate cert = (X509Certificate) keys.get("REMOTE_CERTIFICATE");
                if (cert != null)
                {
                    if (remoteCertificate == null || !Arrays.equals(cert.getEncoded(), remoteCertificate.getEncoded()))
                    {
                        if(config.autoSave && "CERT".equalsIgnoreCase(config.storageType))
                        {
                            FileUtil.backupFile(config.remoteCertPath);
                            writeFile(config.remoteCertPath, cert.getEncoded());
                        }

                        logKey.append(" - Remote Certificate : " + Hex.dumpHex(cert.getEncoded())).append("\n");

                        previousRemoteCertificate = remoteCertificate;
                        remoteCertificate = cert;
                    }
                }
            }
            catch (Exception e)
            {
                log.error("[Load]Remote Certificate Fail");
                LogUtil.writeStackTrace(log, e);
            }

            try
            {
                java.security.PublicKey pk = (java.security.PublicKey) keys.get("REMOTE_PUBLIC_KEY");

                if (pk != null)
                {
                    if (remotePublicKey == null || !Arrays.equals(pk.getEncoded(), remotePublicKey.getEncoded()))
                    {
                        if (config.autoSave && "KEY".equalsIgnoreCase(config.storageType))
                        {
                            FileUtil.backupFile(config.remoteCertPath);
                            writeFile(config.remoteCertPath, pk.getEncoded());
                        }

                        logKey.append(" - Remote PublicKey : " + Hex.dumpHex(pk.getEncoded())).append("\n");

                        previousRemotePublicKey = remotePublicKey;
                        remotePublicKey = pk;
                    }
                }
            }
            catch (Exception e)
            {
                log.error("[Load]Remote PublicKey Fail");
                LogUtil.writeStackTrace(log, e);
            }

            try
            {
                byte[] key = (byte[]) keys.get("SYMMETRIC_KEY");
                byte[] iv = (byte[]) keys.get("SYMMETRIC_IV");

                // A map that has an IV but no key leaves the symmetric pair unchanged.
                if(key != null)
                {
                    // only replaced when a current key exists and differs
                    if (symmetricKeys.get("SYMMETRIC_KEY") != null && !Arrays.equals(key, (byte[]) symmetricKeys.get("SYMMETRIC_KEY")))
                    {
                        // The file is written before the in-memory map changes; saveSymmetricKey
                        // catches its own errors, so a failed save still lets the new key take
                        // effect.
                        if (config.autoSave)
                            saveSymmetricKey(key, iv);

                        // A new map keeps the old one intact for previousSymmetricKeys.
                        HashMap symKey = new HashMap();
                        symKey.put("SYMMETRIC_KEY", key);
                        symKey.put("SYMMETRIC_IV", iv);

                        logKey.append(" - Symmetric KEY : [hidden]").append("\n");
                        logKey.append(" - Symmetric IV : " + Hex.dumpHex(iv)).append("\n");

                        previousSymmetricKeys = symmetricKeys;
                        symmetricKeys = symKey;
                    }
                }
            }
            catch (Exception e)
            {
                log.error("[Load]Symmetric Key Fail");
                LogUtil.writeStackTrace(log, e);
            }

            // Logged once after all entries, listing only the values that changed.
            log.info(logKey.toString());
        }
    }
    /**
     * Returns the whole file, or null when the path is not a regular file or reading fails;
     * callers here pass the result straight to decoders.
     */
    public byte[] readFile(String filename) {
        byte[] buffer = null;
        File file = new File(filename);
        if (file.isFile()) {
            FileInputStream fin = null;
            try {
                fin = new FileInputStream(file);
                buffer = new byte[(int) file.length()];
                int read = 0;
                int numRead = 0;

                // A single read may return fewer bytes than asked, so the loop keeps reading until
                // the buffer is full or the stream ends; for a 100-byte file a read of 64 bytes is
                // followed by one of 36.
                while ((read < buffer.length)
                        && ((numRead = fin.read(buffer, read, buffer.length
                                - read)) >= 0)) {
                    read += numRead;
                }
                // A stream that ends before the reported length yields an IOException, which the
                // catch turns into a null result.
                if (read < buffer.length) {
                    throw new IOException("Could not completely read file "
                            + file.getName());
                }
            } catch (Exception e) {
                log.error("File Read Fail : " + filename);
                LogUtil.writeStackTrace(log, e);
                buffer = null;
            } finally {
                if (fin != null)
                    try {
                        fin.close();
                    } catch (Exception e) {
                    }
            }
        }
        return buffer;
    }

    /**
     * Synchronized so two writers on this instance cannot interleave; an existing file is
     * truncated and overwritten. Errors are logged and not rethrown, so callers cannot tell that a
     * write failed.
     */
    public final synchronized void writeFile(String filename, byte[] data) {
        FileOutputStream fos = null;
        try {
            File f = new File(filename);
            f.createNewFile();
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            log.error("File wrire Fail : " + filename);
            LogUtil.writeStackTrace(log, e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Hashes with the algorithm named in config.hashAlgorithm; any failure is logged together with
     * that name and null is returned.
     */
    public final byte[] digest(byte[] b) {
        try {
            INIMessageDigest md = new INIMessageDigest();
            return md.doDigest(b, config.hashAlgorithm);
        } catch (Exception e) {
            LogUtil.writeStackTrace(log, e);
            log.error("hashAlg: " + config.hashAlgorithm);
            return null;
        }
    }

    /**
     * Derives both IV and SEED key from the password by hashing: tempKey starts as H(password) and
     * each loop pass hashes it again, so at i = 10 the IV is H applied 10 times and after the pass
     * with i = 19 the key is H applied 20 times. The 16-byte starting arrays are replaced by
     * digest outputs.
     */
    public final byte[] encryptWithPassword(byte[] password, byte[] plain) {
        byte iv[] = new byte[16];
        byte seedkey[] = new byte[16];
        byte tempKey[] = null;

        // repeated digests: the 10th becomes the IV, the last the SEED key
        tempKey = digest(password);
        for (int i = 1; i < 20; i++) {
            if (i == 10)
                iv = tempKey;
            tempKey = digest(tempKey);
            seedkey = tempKey;
        }

        log.debug("password: [hidden]");
        log.debug("planKey: [hidden]");

        // The SEED session key is built from the 20th digest; the IV from the 10th is used for CBC
        // with PKCS5 padding.
        SecretKey sks = cipher.Symmetric_makeSessionKey(seedkey, "SEED");

        return cipher.Symmetric_encrypt(sks, iv, "SEED/CBC/PKCS5Padding", plain);
    }

    /**
     * Repeats encryptWithPassword's derivation exactly, so the same password bytes give the same
     * IV and key and reverse its output.
     */
    public final byte[] decryptWithPassword(byte[] password, byte[] encrypted) {
        byte iv[] = new byte[16];
        byte seedkey[] = new byte[16];
        byte tempKey[] = null;

        tempKey = digest(password);
        for (int i = 1; i < 20; i++) {
            if (i == 10)
                iv = tempKey;
            tempKey = digest(tempKey);
            seedkey = tempKey;
        }

        log.debug("password: [hidden]");
        log.debug("enc: " + Hex.dumpHex(encrypted));

        SecretKey sks = cipher.Symmetric_makeSessionKey(seedkey, "SEED");

        return cipher.Symmetric_decrypt(sks, iv, "SEED/CBC/PKCS5Padding", encrypted);
    }

    @SneakyThrows
    public final HashMap loadSymmetricKey(byte[] file) {
        byte[] decryptedKey;
        // Non-legacy mode: the configured password is Base64-decoded and decrypted, its first 20
        // bytes are dropped, and the remainder is the password for decryptWithPassword over the
        // whole file.
        if (!config.legacyKeyDerivation)
        {
            String password = config.encPassword;
            if (password == null)
            {
                // Only this branch checks for a missing password; the legacy branch and
                // saveSymmetricKey dereference it directly.
                throw new CryptoException("EncSkeyPassword is null..");
            }
            byte[] decodePbaSkey = cipher.doPassword_decrypt(Base64Util.decode(password.getBytes()),"SEED/CBC/PKCS5Padding");

            // Drops the first 20 bytes; a 52-byte decryption result gives 32 bytes of key input,
            // and a result shorter than 20 bytes makes the array size negative and throws.
            byte[] deriveKeyInput = new byte[decodePbaSkey.length - 20];

            System.arraycopy(decodePbaSkey,20,deriveKeyInput,0,decodePbaSkey.length-20);

            byte[] decryptSymKey = decryptWithPassword(deriveKeyInput, file);

            StringBuffer logKey = new StringBuffer();
            logKey.append("-IV KEY : [hidden]").append("\n");
            logKey.append("-IsDrivedSecureKey KEY : [hidden]").append("\n");
            logKey.append("-File : " + Hex.dumpHex(file)).append("\n");
            log.info("# Read SymmetricKey info : \n" + logKey.toString());
            decryptedKey = decryptSymKey;
        }
        else
        {
            // Computed once per instance and then reused, so later changes to config.encPassword
            // are not seen in legacy mode.
            if (derivedKeyInput == null)
            {
                byte[] decodePbaSkey = cipher.doPassword_decrypt(Base64Util.decode(config.encPassword.getBytes()),"SEED/CBC/PKCS5Padding");
                byte[] deriveKeyInput = new byte[decodePbaSkey.length - 20];

                System.arraycopy(decodePbaSkey,20,deriveKeyInput,0,decodePbaSkey.length-20);
                // The bytes become a String with the platform default charset because the PKCS5
                // derivation below takes its input as a string.
                derivedKeyInput = new String(deriveKeyInput);
            }
            // Legacy file layout is an 8-byte plain salt followed by the ciphertext; a 56-byte
            // file gives a 48-byte ciphertext, and a file shorter than 8 bytes throws here.
            byte[] encryptedKey = new byte[file.length - 8];

            byte [] salt = new byte[8];
            System.arraycopy(file, 0, salt,0,8);
            System.arraycopy(file, 8, encryptedKey, 0, encryptedKey.length);
            //대칭키 복호화를 위한 pkcs5key 생성
            PKCS5Manager pkcs5Key = new PKCS5Manager();
            // The derived key is built from the file's salt, the cached input string, HMAC with
            // SHA-1 and 5139 iterations; saveSymmetricKey uses the same settings so the two agree.
            byte[] pkcs5deriveKey = pkcs5Key.createDerivedKey2(salt,derivedKeyInput,"HMACwithSHA1",5139);
            StringBuffer logKey = new StringBuffer();
            logKey.append("-Dec File : " + Hex.dumpHex(file)).append("\n");
            logKey.append("-Salt : " + Hex.dumpHex(salt)).append("\n");
            logKey.append("-InputDrivedKey : [hidden]").append("\n");
            logKey.append("-pkcs5key : [hidden]").append("\n");

            log.info("# Read SymmetricKey info : \n" + logKey.toString());

            // The PKCS5-derived key is then used as the password for the same repeated-digest SEED
            // decryption as the other mode.
            decryptedKey = decryptWithPassword(pkcs5deriveKey, encryptedKey);
        }

        // Splits IV from key; a 48-byte result gives a 16-byte IV and a 32-byte key, while a
        // result shorter than 16 bytes throws.
        byte[] iv = new byte[16];
        byte[] key = new byte[decryptedKey.length - 16];

        System.arraycopy(decryptedKey, 0, iv, 0, 16);
        System.arraycopy(decryptedKey, 16, key, 0, decryptedKey.length - 16);

        log.debug("고정키방식_패스워드로부터유도된세션키암호화키_IV: [" + Hex.dumpHex(iv) + "]");
        log.debug("고정키방식_복호화된세션키 KEY : [hidden]");

        HashMap keyMap = new HashMap();
        keyMap.put("SYMMETRIC_KEY", key);
        keyMap.put("SYMMETRIC_IV", iv);
        return keyMap;
    }

    /**
     * Builds iv followed by key, which loadSymmetricKey splits at byte 16, so the IV must be 16
     * bytes for a round trip. Any exception is logged and swallowed, and nothing is written in
     * that case.
     */
    public final void saveSymmetricKey(byte[] key, byte[] iv) {
        try {
            byte[] plainSymKeyInfo = new byte[iv.length + key.length];
            System.arraycopy(iv, 0, plainSymKeyInfo, 0, iv.length);
            System.arraycopy(key, 0, plainSymKeyInfo, iv.length, key.length);

            byte[] saveFile;
            // Non-legacy mode derives the password exactly as loadSymmetricKey does and stores
            // only the ciphertext.
            if (!config.legacyKeyDerivation)
            {
                byte[] decodePbaSkey = cipher.doPassword_decrypt(
                        Base64Util.decode(config.encPassword.getBytes()),
                        "SEED/CBC/PKCS5Padding");
                byte[] deriveKeyInput = new byte[decodePbaSkey.length - 20];

                System.arraycopy(decodePbaSkey, 20, deriveKeyInput, 0, decodePbaSkey.length - 20);

                saveFile = encryptWithPassword(deriveKeyInput, plainSymKeyInfo);
            }
            else
            {
                // A fresh 8-byte salt is drawn on every save, so the same key saved twice gives
                // different files. The salt is written in plain before the ciphertext, as
                // loadSymmetricKey reads it.
                byte [] salt = randomSource.generate(8, false);
                PKCS5Manager pkcs5Key = new PKCS5Manager();
                byte[] pkcs5deriveKey = pkcs5Key.createDerivedKey2(salt,derivedKeyInput,"HMACwithSHA1",5139);
                byte[] encrypted = encryptWithPassword(pkcs5deriveKey, plainSymKeyInfo);

                // Salt first, then ciphertext, the layout loadSymmetricKey expects.
                byte[] encSymKeyInfo = new byte[encrypted.length + 8];
                System.arraycopy(salt, 0, encSymKeyInfo,0,salt.length);
                System.arraycopy(encrypted, 0, encSymKeyInfo, salt.length, encrypted.length);
                saveFile = encSymKeyInfo;
            }


            // backup and write
            FileUtil.backupFile(config.symmetricKeyPath);
            writeFile(config.symmetricKeyPath, saveFile);

        } catch (Exception e) {
            LogUtil.writeStackTrace(log, e);
        }
    }

}
