package app.comm.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.api.Callback;
import app.api.PacketListener;
import app.cache.storage.AppContextHolder;
import app.data.model.ErrorResponse;
import app.data.model.Request;
import app.data.model.ResponseMessage;
import app.eldaren.LicenseManager;
import app.network.packet.IncomingPacket;
import app.network.packet.OutgoingPacket;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.broker.BrokerServer;

/** The connection to the stand-in brokerage server, through ServiceFacade as the library drives it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private BrokerServer server;
    private final List<Integer> states = new ArrayList<>();
    private final List<Object> heard = new ArrayList<>();

    private final Callback callback = new Callback() {
        public void onPacket(ResponseMessage response) { heard.add(response); }
        public void onResult(ErrorResponse result) { }
        public void onError(ErrorResponse error) { heard.add(error); }
        public void onStatus(ErrorResponse status) { }
        public void onAck(int slot) { }
        public void onTimeout(int slot) { heard.add("timeout " + slot); }
    };

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 30_000_000_000L;
        while (System.nanoTime() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }

    private void connect(int port) {
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        LicenseManager.instance = null;
        ServiceFacade.start(true, false);
        ConnectionManager core = ServiceFacade.core;
        core.callbackHandler = new EventHandler() {
            @Override
            public void onStateChanged(int status) {
                states.add(status);
            }
        };
        core.host = "127.0.0.1";
        core.port = port;
        core.scheduleConnect();
    }

    private Request request(String trCode, byte[] body) {
        Request request = new Request();
        request.trCode = trCode;
        request.options = 0x10 | 0x20;
        request.body = body;
        request.callback = callback;
        return request;
    }

    @Before
    public void startServer() throws Exception {
        server = new BrokerServer();
    }

    @After
    public void stop() throws Exception {
        ServiceFacade.stop();
        ServiceFacade.core = null;
        server.close();
    }

    @Test
    public void connectingRunsTheHandshakeAndReportsConnected() throws Exception {
        connect(server.port);

        waitFor(() -> states.contains(0));
        assertTrue(ServiceFacade.isConnected());
        BrokerServer.Connection connection = server.connections.get(0);
        assertTrue(connection.handshake.isFinished());
        assertArrayEquals(connection.handshake.sessionKey(), LicenseManager.instance.engine.sessionKey.getEncoded());
    }

    @Test
    public void aLongEncryptedCompressedReplyComesBackWhole() throws Exception {
        server.handlers.put("TESTECHO", request -> {
            BrokerServer.Reply reply = new BrokerServer.Reply();
            reply.data = (request.trCode + new String(request.body)).getBytes();
            return reply;
        });
        connect(server.port);
        waitFor(() -> states.contains(0));
        byte[] body = new byte[10000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) ('a' + i % 26);
        }

        assertTrue(ServiceFacade.sendRequest(request("TESTECHO", body)) > 0);

        waitFor(() -> !heard.isEmpty());
        assertEquals("TESTECHO" + new String(body), new String(((ResponseMessage) heard.get(0)).body));
    }

    @Test
    public void aTrWithoutAHandlerGetsTheServersErrorReply() throws Exception {
        connect(server.port);
        waitFor(() -> states.contains(0));

        ServiceFacade.sendRequest(request("NOSUCHTR", "x".getBytes()));

        waitFor(() -> !heard.isEmpty());
        ErrorResponse error = (ErrorResponse) heard.get(0);
        assertEquals("99999", error.errorCode.trim());
        assertTrue(error.errorMessage.trim().startsWith("NOSUCHTR"));
    }

    @Test
    public void aTrThatGetsNoReplyTimesOut() throws Exception {
        server.handlers.put("TESTWAIT", request -> null);
        connect(server.port);
        waitFor(() -> states.contains(0));
        Request request = request("TESTWAIT", "x".getBytes());
        request.timeout = 1000;

        int slot = ServiceFacade.sendRequest(request);

        waitFor(() -> heard.contains("timeout " + slot));
    }

    @Test
    public void realTimeKeysAreAddedAndCancelledAtTheServer() throws Exception {
        connect(server.port);
        waitFor(() -> states.contains(0));
        PacketListener listener = (IncomingPacket packet) -> { };
        OutgoingPacket packet = new OutgoingPacket();
        packet.code = "S01";
        packet.length = 6;
        packet.data = "005930000660".getBytes();
        packet.listener = listener;

        assertTrue(ServiceFacade.handlePayload(packet));
        waitFor(() -> server.registeredKeys("S01").equals(new HashSet<>(Arrays.asList("005930", "000660"))));

        ServiceFacade.dispatchTo("S01", listener);
        waitFor(() -> server.registeredKeys("S01").isEmpty());
    }

    @Test
    public void aRefusedConnectionReportsItsStatus() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();

        connect(port);

        waitFor(() -> states.contains(-3));
    }
}
