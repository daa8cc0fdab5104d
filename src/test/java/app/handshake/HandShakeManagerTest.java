package app.handshake;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.cache.storage.AppContextHolder;
import app.eldaren.LicenseManager;
import app.handshake.exception.CryptoException;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.broker.ServerHandshake;

/** The client's handshake, loaded from the settings asset as the connection does, against the server's side. */
@RunWith(RobolectricTestRunner.class)
public class HandShakeManagerTest {

    private static ServerHandshake.Identity identity;

    @BeforeClass
    public static void serverKeys() throws Exception {
        identity = new ServerHandshake.Identity();
    }

    private HandShakeManager engine;
    private final ServerHandshake server = new ServerHandshake(identity);

    private void handshake() throws Exception {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        LicenseManager.instance = null;
        assertTrue(LicenseManager.init2());
        engine = LicenseManager.instance.engine;

        byte[] m2 = server.reply(engine.initHandShakeClient(null));
        byte[] m4 = server.reply(engine.updateHandShakeClient(m2));
        assertNull(server.reply(engine.finalHandShakeClient(m4)));
    }

    @Test
    public void threeRoundsGiveBothSidesTheSameSessionKey() throws Exception {
        handshake();

        assertTrue(server.isFinished());
        assertArrayEquals(server.sessionKey(), engine.sessionKey.getEncoded());
        assertEquals("SHA256", engine.config.getHashAlg());
        assertEquals("Y", engine.config.getIntegrityCheck());
    }

    @Test
    public void bodiesRoundTripBetweenClientAndServer() throws Exception {
        handshake();
        byte[] request = "OBC1203U|\uD64D\uAE38\uB3D9|0000123456".getBytes("EUC-KR");
        byte[] reply = "reply rows 0001 0002 0003".getBytes(StandardCharsets.US_ASCII);

        assertArrayEquals(request, server.decryptBody(engine.encrypt("0011", request)));
        assertArrayEquals(reply, engine.decrypt("1011", server.encryptBody(reply)));
        // the same encoding as a chain of its two steps
        assertArrayEquals(request, server.decryptBody(engine.encrypt("ENCBASE64_ENCURL", request)));
        assertArrayEquals(reply, engine.decrypt("DECURL_DECBASE64", server.encryptBody(reply)));
    }

    @Test
    public void aTamperedReplyFailsTheIntegrityCheck() throws Exception {
        handshake();
        byte[] reply = server.encryptBody("balance 1000000".getBytes(StandardCharsets.US_ASCII));

        for (int position : new int[] {0, -1}) {
            byte[] cipherText = Base64.getMimeDecoder().decode(URLDecoder.decode(new String(reply, StandardCharsets.US_ASCII), "US-ASCII"));
            // the first block holds the hash, the last the padding
            cipherText[position < 0 ? cipherText.length - 1 : position] ^= 0x01;
            byte[] tampered = URLEncoder.encode(Base64.getEncoder().encodeToString(cipherText), "US-ASCII").getBytes(StandardCharsets.US_ASCII);
            try {
                engine.decrypt("1011", tampered);
                fail("a tampered reply was accepted");
            } catch (CryptoException e) {
                assertEquals("2531", e.code);
            }
        }
    }
}
