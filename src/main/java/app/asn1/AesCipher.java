package app.asn1;

import com.initech.core.crypto.INICipher;
import com.initech.core.exception.INICoreException;

/**
 * The 128-bit block cipher of the certificate relay (SEED, as the relay's SEED_* keys say), handed
 * on to INICipher.
 */
public class AesCipher {

    private static final String CBC = "SEED/CBC/NoPadding";

    private final INICipher cipher = new INICipher();
    private byte[] key;

    /** CBC decryption of whole blocks; the padding is left on for the caller. */
    public byte[] decrypt(byte[] encrypted, byte[] iv, byte[] key) throws CertException {
        try {
            return cipher.Symmetric_decrypt(cipher.Symmetric_makeSessionKey(key, "SEED"), iv, CBC, encrypted);
        } catch (INICoreException e) {
            throw new CertException(e.getMessage());
        }
    }

    /** Sets the key for the following encryptBlock calls. */
    public void setKey(byte[] key, boolean decrypt) {
        this.key = key;
    }

    /** One block under the key: CBC over a single block with a zero IV. */
    public byte[] encryptBlock(byte[] block) throws CertException {
        try {
            return cipher.Symmetric_encrypt(cipher.Symmetric_makeSessionKey(key, "SEED"), new byte[16], CBC, block);
        } catch (INICoreException e) {
            throw new CertException(e.getMessage());
        }
    }
}
