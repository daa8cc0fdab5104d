package app.security.keystore;

import android.content.Context;

/**
 * Where KeyManager finds and keeps its keys. Relative paths are taken from the app's files
 * directory (KeyExchange.init).
 */
public class KeyConfig {

    public Context context;
    public HandShakeConfig handshakeConfig;

    public String privateKeyPath;
    public String privateKeyPassword;
    public String localCertPath;
    public String remoteCertPath;
    public String symmetricKeyPath;
    /** "CERT" keeps X.509 certificates in the certificate paths, "KEY" bare public keys. */
    public String storageType = "CERT";
    /** Digest of the symmetric key file's password derivation. */
    public String hashAlgorithm = "SHA256";
    /** Base64 of the encrypted password of the symmetric key file. */
    public String encPassword;
    /** Writes keys handed to loadKeys back to their files. */
    public boolean autoSave = false;
    /** The symmetric key file of the older layout: a salt and a PBKDF2 key. */
    public boolean legacyKeyDerivation = false;
}
