package app.handshake;

import com.initech.core.crypto.INIMessageDigest;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Random bytes and digests for the handshake and the message bodies. Digest names are INISAFE's
 * ("SHA1", "SHA256", ...).
 */
public class RandomBytes {

    private static final SecureRandom secureRandom = new SecureRandom();
    private static final Random random = new Random();

    public static byte[] generate(int length, boolean secure) {
        byte[] bytes = new byte[length];
        if (secure) {
            secureRandom.nextBytes(bytes);
        } else {
            random.nextBytes(bytes);
        }
        return bytes;
    }

    public static byte[] digest(byte[] data, String algorithm) {
        return new INIMessageDigest().doDigest(data, algorithm);
    }

    public static int digestLength(String algorithm) {
        return digest(new byte[0], algorithm).length;
    }
}
