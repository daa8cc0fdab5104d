package app.codec.format;

/**
 * Names the log of the SEED decryption of the private-key password
 * (HandShakeManager.loadPrivateKeyPassword).
 */
public class SeedKeyHelper {
}
