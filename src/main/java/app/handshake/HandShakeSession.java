package app.handshake;

import app.handshake.exception.CryptoException;

import java.io.InputStream;

/**
 * A cipher session with a preset key and IV, for message bodies of connections that make no
 * handshake and for values that the server encrypts under that key. It reads the same settings
 * as the handshake and encrypts and decrypts bodies as HandShakeManager does.
 */
public class HandShakeSession extends HandShakeManager {

    public HandShakeSession(byte[] key, byte[] iv, InputStream settings, boolean serverMode) throws CryptoException {
        super(settings, serverMode);
        this.sessionKey = cipher.Symmetric_makeSessionKey(key, config.getKeyGenAlg());
        this.iv = iv;
    }

    /** Mode 0: bodies are the cipher text alone, the layout of protocol 3001, with no pad or hash. */
    public void setMode(int mode) {
        if (mode == 0) {
            config.setClientVersion("3001");
        }
    }
}
