package app.codec.format;

import app.handshake.RandomBytes;

/**
 * A source of random bytes for the key store (salts).
 */
public class RandomSource {

    public byte[] generate(int length, boolean secure) {
        return RandomBytes.generate(length, secure);
    }
}
