package app.security.keystore;

import app.codec.format.FormatCodec;

import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * The handshake settings, kept by profile name. The settings file fills the current profile
 * (HandShakeBase.setupStream), the server's first reply overrides some of them, and the keys come
 * from the key store that loadKeyStore attaches.
 */
public class HandShakeConfig {

    /** One set of handshake settings. */
    public static class Profile {
        /** The protocol version that the server port speaks: "3001", "5001" or "5101". */
        public String serverPort;
        /** The cipher transformation, "SEED/CBC/PKCS5Padding"; session keys are made for it. */
        public String cipherAlgorithm;
        /** Length of the random pad in front of each message body. */
        public int cipherOption;
        /** Encoding of the handshake messages, "0000" to "0011"; null is Base64, then URL. */
        public String encodingFlag;
        public String sessionKeyEncryptAlg = "RSA/ECB/OAEPPadding";
        public String hashAlg = "SHA256";
        /** "Y" puts a hash of each message body in front of it. */
        public String integrityCheck = "N";
        public boolean secureRandom = true;
        /** Keeps the session key masked with a random pad in memory. */
        public boolean wrapSessionKey = false;
        public String certType = "CERT";
        /** "Y" when the server asks the client to send back its certificate. */
        public String certReq = "N";
        /** "true" or "1" when privateKeyPassword holds the encrypted key password. */
        public String passwordFlag = "false";
        /** Base64 of the SEED-encrypted password of the client's private key. */
        public String privateKeyPassword;
        /** The decrypted password of the client's private key. */
        public String privateKeyPass;
        /** The client's private key file. */
        public String keyName;
        /** What CertVerifier checks on the server's certificate. */
        public String verifyOptions = "VALIDITY";
    }

    public Map<String, Profile> profiles = new HashMap<>();
    public String profileName;
    public KeyManager keyStore;

    public HandShakeConfig(String profileName, KeyManager keyStore) {
        this.profileName = profileName;
        this.keyStore = keyStore;
        profiles.put(profileName, new Profile());
    }

    private Profile profile() {
        return profiles.get(profileName);
    }

    public String getClientVersion() {
        return profile().serverPort;
    }

    public void setClientVersion(String version) {
        profile().serverPort = version;
    }

    public String getKeyGenAlg() {
        return profile().cipherAlgorithm;
    }

    public void setKeyGenAlg(String transformation) {
        profile().cipherAlgorithm = transformation;
    }

    /** Bodies are encrypted with the transformation that the session key is made for. */
    public String getDataEncryptAlg() {
        return profile().cipherAlgorithm;
    }

    public String getSessionKeyEncryptAlg() {
        return profile().sessionKeyEncryptAlg;
    }

    public String getHashAlg() {
        return profile().hashAlg;
    }

    public void setHashAlg(String hashAlg) {
        profile().hashAlg = hashAlg;
    }

    public int getRandomPadLen() {
        return profile().cipherOption;
    }

    public void setRandomPadLen(int length) {
        profile().cipherOption = length;
    }

    public String getIntegrityCheck() {
        return profile().integrityCheck;
    }

    public void setIntegrityCheck(String integrityCheck) {
        profile().integrityCheck = integrityCheck;
    }

    public boolean isSecureRandom() {
        return profile().secureRandom;
    }

    public boolean isWrapSessionKey() {
        return profile().wrapSessionKey;
    }

    public String getCertType() {
        return profile().certType;
    }

    /** Line breaks in Base64, the one setting that FormatCodec uses too. */
    public boolean getBase64Flags() {
        return FormatCodec.lineBreaks;
    }

    public String getMsgEncodingFlag() {
        return profile().encodingFlag;
    }

    public void setEncodingFlag(String encodingFlag) {
        profile().encodingFlag = encodingFlag;
    }

    public void setCertReq(String certReq) {
        profile().certReq = certReq;
    }

    public String getPasswordFlag() {
        return profile().passwordFlag;
    }

    public String getPrivateKeyPassword() {
        return profile().privateKeyPassword;
    }

    public String getVerifyOptions() {
        return profile().verifyOptions;
    }

    /** Index 1 is the current certificate, any other the one it replaced. */
    public X509Certificate getPeerCertificate(int index) {
        return keyStore == null ? null : index == 1 ? keyStore.remoteCertificate : keyStore.previousRemoteCertificate;
    }

    public X509Certificate getLocalCertificate(int index) {
        return keyStore == null ? null : index == 1 ? keyStore.localCertificate : keyStore.previousLocalCertificate;
    }

    /** The peer's public key: index 1 is the current one. */
    public PublicKey getPublicKey(int index) {
        return keyStore == null ? null : index == 1 ? keyStore.remotePublicKey : keyStore.previousRemotePublicKey;
    }
}
