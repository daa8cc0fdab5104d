package app.handshake;

import app.cache.storage.AppContextHolder;
import app.codec.format.RandomSource;
import app.codec.format.RsaKeyCodec;
import app.handshake.exception.CryptoException;
import app.security.keystore.HandShakeConfig;
import app.security.keystore.KeyConfig;
import app.security.keystore.KeyManager;

import com.initech.core.crypto.INICipher;
import com.initech.core.util.LogUtil;
import com.initech.inibase.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * What the handshake engines share: the settings, the key store with the peer's and the own RSA
 * keys, the symmetric cipher and its IV.
 */
public class HandShakeBase {

    private static final Logger baseLog = Logger.getLogger(HandShakeBase.class);

    public HandShakeConfig config;
    public boolean serverMode;
    public boolean debugEnabled;
    public transient INICipher cipher = new INICipher();
    /** The IV of every symmetric operation, the key store's SYMMETRIC_IV. */
    public byte[] iv;
    public transient RandomSource randomSource = new RandomSource();
    /** Key and IV that decrypt the private-key password of the settings. */
    public byte[] seedKey;
    public byte[] seedIv;
    public transient KeyManager keyManager;
    /** The peer's public key, taken by prepareCipher. */
    public transient PublicKey peerKey;

    /** Level "e" is always logged, any other only with debugEnabled. */
    public void logMessage(String level, String message) {
        logMessage(level, message, null);
    }

    public void logMessage(String level, String message, Exception e) {
        if ("e".equals(level)) {
            baseLog.error(message);
            if (e != null) {
                LogUtil.writeStackTrace(baseLog, e);
            }
        } else if (debugEnabled) {
            baseLog.debug(message);
        }
    }

    /**
     * Reads the settings file (java.util.Properties) into the profile that it names, or into the
     * current one, and makes that profile current.
     */
    public void setupStream(InputStream in) throws CryptoException {
        Properties settings = new Properties();
        try {
            settings.load(in);
        } catch (IOException | RuntimeException e) {
            throw new CryptoException("The handshake settings cannot be read: " + e, "2501");
        }
        String name = settings.getProperty("profile", config.profileName);
        HandShakeConfig.Profile profile = config.profiles.get(name);
        if (profile == null) {
            profile = new HandShakeConfig.Profile();
            config.profiles.put(name, profile);
        }
        config.profileName = name;
        profile.serverPort = settings.getProperty("clientVersion", profile.serverPort);
        profile.cipherAlgorithm = settings.getProperty("cipherAlgorithm", profile.cipherAlgorithm);
        profile.cipherOption = Integer.parseInt(settings.getProperty("randomPadLen", String.valueOf(profile.cipherOption)));
        profile.integrityCheck = settings.getProperty("integrityCheck", profile.integrityCheck);
        profile.hashAlg = settings.getProperty("hashAlg", profile.hashAlg);
        profile.sessionKeyEncryptAlg = settings.getProperty("sessionKeyEncryptAlg", profile.sessionKeyEncryptAlg);
        profile.certType = settings.getProperty("certType", profile.certType);
        profile.verifyOptions = settings.getProperty("verifyOptions", profile.verifyOptions);
        profile.secureRandom = Boolean.parseBoolean(settings.getProperty("secureRandom", String.valueOf(profile.secureRandom)));
        profile.wrapSessionKey = Boolean.parseBoolean(settings.getProperty("wrapSessionKey", String.valueOf(profile.wrapSessionKey)));
    }

    /**
     * Opens the key store: the client's private key (the profile's keyName and its decrypted
     * password), and the symmetric IV.
     */
    public void loadKeyStore() throws CryptoException {
        HandShakeConfig.Profile profile = config.profiles.get(config.profileName);
        KeyConfig keyConfig = new KeyConfig();
        keyConfig.context = AppContextHolder.context;
        keyConfig.handshakeConfig = config;
        keyConfig.privateKeyPath = profile.keyName;
        keyConfig.privateKeyPassword = profile.privateKeyPass;
        try {
            keyManager = new KeyManager(keyConfig);
            keyManager.loadKeys(null);
        } catch (RuntimeException e) {
            throw new CryptoException("The key store cannot be loaded: " + e, "2544");
        }
        iv = (byte[]) keyManager.symmetricKeys.get("SYMMETRIC_IV");
    }

    /** The peer's DER certificate, or its bare public key, into the key store. */
    public void setCertificate(byte[] certificateOrKey) throws GeneralSecurityException {
        HashMap keys = new HashMap();
        try {
            X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificateOrKey));
            keys.put("REMOTE_CERTIFICATE", certificate);
            keys.put("REMOTE_PUBLIC_KEY", certificate.getPublicKey());
        } catch (java.security.cert.CertificateException notCertificate) {
            keys.put("REMOTE_PUBLIC_KEY", RsaKeyCodec.decodePublicKey(certificateOrKey));
        }
        keyManager.loadKeys(keys);
    }

    public void prepareCipher() throws CryptoException {
        peerKey = config.getPublicKey(1);
        if (peerKey == null) {
            throw new CryptoException("The server's public key is missing");
        }
    }

    /** Encrypts with the peer's key that prepareCipher took; keyIndex -1 is that current key. */
    public byte[] asymmetricEncrypt(int keyIndex, String transformation, String hashAlg, byte[] data) throws GeneralSecurityException {
        return rsa(Cipher.ENCRYPT_MODE, peerKey, transformation, hashAlg, data);
    }

    /** Decrypts with the own private key, or the one it replaced. */
    public byte[] asymmetricDecrypt(int keyIndex, String transformation, String hashAlg, byte[] data, boolean previousKey) throws GeneralSecurityException {
        return rsa(Cipher.DECRYPT_MODE, previousKey ? keyManager.previousPrivateKey : keyManager.localPrivateKey,
                transformation, hashAlg, data);
    }

    /** OAEP takes its digest and MGF1 digest from hashAlg ("SHA256"); PKCS#1 v1.5 needs none. */
    private static byte[] rsa(int mode, Key key, String transformation, String hashAlg, byte[] data) throws GeneralSecurityException {
        Cipher rsa = Cipher.getInstance(transformation);
        if (transformation.toUpperCase().contains("OAEP")) {
            String digest = hashAlg.toUpperCase().matches("SHA\\d+") ? "SHA-" + hashAlg.substring(3) : hashAlg;
            rsa.init(mode, key, new OAEPParameterSpec(digest, "MGF1", new MGF1ParameterSpec(digest), PSource.PSpecified.DEFAULT));
        } else {
            rsa.init(mode, key);
        }
        return rsa.doFinal(data);
    }
}
