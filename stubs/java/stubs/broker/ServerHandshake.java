/*
 * Stand-in for the brokerage server's side of the key-exchange handshake (protocol 5001) and of
 * the message-body encryption, for the stand-in brokerage server. It speaks what the client's
 * HandShakeManager speaks: TLV messages (4-byte tag, int32 length, value) in Base64, then URL
 * encoding; the session key comes RSA-OAEP(SHA-256)-encrypted under the server's own key; SEED-CBC
 * with the key store's fixed IV; bodies are hash | random pad | data.
 */
package stubs.broker;

import com.initech.core.crypto.INICipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

public class ServerHandshake {

    /** The server's RSA key pair and its self-signed certificate (DER). */
    public static class Identity {
        public final KeyPair keys;
        public final byte[] certificate;

        public Identity() throws Exception {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
            long now = System.currentTimeMillis();
            certificate = new JcaX509v3CertificateBuilder(new X500Name("CN=broker stand-in"), BigInteger.ONE,
                    new Date(now - 86400000L), new Date(now + 365 * 86400000L), new X500Name("CN=broker stand-in"),
                    keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
        }
    }

    public static final String ALGORITHM = "SEED-CBC";
    public static final String TRANSFORMATION = "SEED/CBC/PKCS5Padding";
    /** The fixed IV of the client's key store. */
    public static final byte[] IV = "INISAFE NETWORK.".getBytes(StandardCharsets.US_ASCII);
    public static final int PAD_LENGTH = 4;
    public static final String HASH = "SHA-256";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final Identity identity;
    private final INICipher cipher = new INICipher();
    private byte[] clientRandom;
    private byte[] serverRandom;
    private SecretKey sessionKey;
    private boolean finished;

    public ServerHandshake(Identity identity) {
        this.identity = identity;
    }

    public boolean isFinished() {
        return finished;
    }

    public byte[] sessionKey() {
        return sessionKey == null ? null : sessionKey.getEncoded();
    }

    /**
     * The answer to a client message: M2 to M1 ("1101"), M4 to M3 ("1102"), and null to M5
     * ("1103"), which completes the handshake.
     */
    public byte[] reply(byte[] encoded) throws GeneralSecurityException, IOException {
        byte[] message = decode(encoded);
        String type = new String(message, 0, 4, StandardCharsets.US_ASCII);
        Map<String, byte[]> fields = readFields(message);
        switch (type) {
            case "1101":
                if (!"5001".equals(new String(fields.get("ver\0"), StandardCharsets.US_ASCII))) {
                    throw new GeneralSecurityException("unsupported protocol version");
                }
                clientRandom = fields.get("ran1");
                serverRandom = random(20);
                return encode(message("1201", "cert", identity.certificate, "ran2", serverRandom,
                        "alg\0", ascii(ALGORITHM), "flag", ascii("0011"), "creq", ascii("N"),
                        "rpad", ascii(String.valueOf(PAD_LENGTH)), "intg", ascii("Y"), "hash", ascii("SHA256")));
            case "1102":
                Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
                rsa.init(Cipher.DECRYPT_MODE, identity.keys.getPrivate(), new OAEPParameterSpec("SHA-256", "MGF1",
                        MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
                sessionKey = cipher.Symmetric_makeSessionKey(rsa.doFinal(fields.get("esk\0")), "SEED");
                if (!Arrays.equals(serverRandom, cipher.Symmetric_decrypt(sessionKey, IV, TRANSFORMATION, fields.get("er2\0")))) {
                    throw new GeneralSecurityException("the client did not return the server random");
                }
                byte[] randoms = new byte[40];
                System.arraycopy(clientRandom, 0, randoms, 0, 20);
                System.arraycopy(serverRandom, 0, randoms, 20, 20);
                return encode(message("1202", "ran\0", cipher.Symmetric_encrypt(sessionKey, IV, TRANSFORMATION, randoms)));
            case "1103":
                byte[] result = cipher.Symmetric_decrypt(sessionKey, IV, TRANSFORMATION, fields.get("res\0"));
                if (!"Handshake succeeded".equals(new String(result, StandardCharsets.US_ASCII))) {
                    throw new GeneralSecurityException("the handshake did not succeed");
                }
                finished = true;
                return null;
            default:
                throw new GeneralSecurityException("unknown handshake message " + type);
        }
    }

    /** A body that the client encrypted with "0011": hash | pad | data, checked. */
    public byte[] decryptBody(byte[] encoded) throws GeneralSecurityException, IOException {
        byte[] plain = cipher.Symmetric_decrypt(sessionKey, IV, TRANSFORMATION, decode(encoded));
        int hashLength = MessageDigest.getInstance(HASH).getDigestLength();
        byte[] data = Arrays.copyOfRange(plain, hashLength + PAD_LENGTH, plain.length);
        if (!Arrays.equals(Arrays.copyOf(plain, hashLength), MessageDigest.getInstance(HASH).digest(data))) {
            throw new GeneralSecurityException("integrity check failed");
        }
        return data;
    }

    /** A body for the client's "1011" decryption. */
    public byte[] encryptBody(byte[] data) throws GeneralSecurityException {
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        plain.writeBytes(MessageDigest.getInstance(HASH).digest(data));
        plain.writeBytes(random(PAD_LENGTH));
        plain.writeBytes(data);
        return encode(cipher.Symmetric_encrypt(sessionKey, IV, TRANSFORMATION, plain.toByteArray()));
    }

    private static byte[] decode(byte[] encoded) {
        return Base64.getMimeDecoder().decode(URLDecoder.decode(new String(encoded, StandardCharsets.US_ASCII), StandardCharsets.US_ASCII));
    }

    private static byte[] encode(byte[] data) {
        return URLEncoder.encode(Base64.getMimeEncoder().encodeToString(data), StandardCharsets.US_ASCII).getBytes(StandardCharsets.US_ASCII);
    }

    private static Map<String, byte[]> readFields(byte[] message) throws IOException {
        Map<String, byte[]> fields = new LinkedHashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(message, 4, message.length - 4));
        while (in.available() > 0) {
            byte[] tag = new byte[4];
            in.readFully(tag);
            byte[] value = new byte[in.readInt()];
            in.readFully(value);
            fields.put(new String(tag, StandardCharsets.US_ASCII), value);
        }
        return fields;
    }

    private static byte[] message(String type, Object... tagsAndValues) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(ascii(type));
        for (int i = 0; i < tagsAndValues.length; i += 2) {
            byte[] value = (byte[]) tagsAndValues[i + 1];
            out.write(ascii((String) tagsAndValues[i]));
            out.writeInt(value.length);
            out.write(value);
        }
        return bytes.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
