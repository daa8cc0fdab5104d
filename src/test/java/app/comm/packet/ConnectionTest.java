/*
 * Runs the client's connection against a BrokerServer owned by a BrokerSession, which is made
 * fresh for each test and closed after it. Tests connect through the session and send requests or
 * real-time registrations through ServiceFacade. Replies arrive asynchronously, so each test polls
 * with BrokerSession.waitFor until the callback or a listener has recorded the expected result.
 * Server handlers are keyed by TR code.
 */
package app.comm.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.api.Callback;
import app.api.PacketListener;
import app.data.model.ErrorResponse;
import app.data.model.Request;
import app.eldaren.LicenseManager;
import app.data.model.ResponseMessage;
import app.network.packet.IncomingPacket;
import app.network.packet.OutgoingPacket;
import app.net.packet.PacketManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.broker.BrokerServer;
import testing.BrokerSession;

/** The connection to the stand-in brokerage server, through ServiceFacade as the library drives it. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private BrokerSession session;
    private BrokerServer server;
    /**
     * Shared by the callback and the waits: responses, errors and "timeout <slot>" strings, in
     * arrival order.
     */
    private final List<Object> heard = new ArrayList<>();

    /**
     * Results, status messages and acks are dropped, so the first entry in heard is the first
     * response, error or timeout.
     */
    private final Callback callback = new Callback() {
        public void onPacket(ResponseMessage response) { heard.add(response); }
        public void onResult(ErrorResponse result) { }
        public void onError(ErrorResponse error) { heard.add(error); }
        public void onStatus(ErrorResponse status) { }
        public void onAck(int slot) { }
        public void onTimeout(int slot) { heard.add("timeout " + slot); }
    };

    /**
     * Every request carries the same option bits and this callback, so all replies land in heard.
     */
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
        session = new BrokerSession();
        server = session.server;
    }

    @After
    public void stop() throws Exception {
        session.close();
    }

    @Test
    public void connectingRunsTheHandshakeAndReportsConnected() throws Exception {
        session.connected();

        assertTrue(ServiceFacade.isConnected());
        BrokerServer.Connection connection = server.connections.get(0);
        assertTrue(connection.handshake.isFinished());
        // After connected, the server's first connection must have finished its handshake with the
        // same session key that LicenseManager's engine holds.
        assertArrayEquals(connection.handshake.sessionKey(), LicenseManager.instance.engine.sessionKey.getEncoded());
    }

    @Test
    public void aLongEncryptedCompressedReplyComesBackWhole() throws Exception {
        // The handler echoes the TR code followed by the body, so the reply is eight bytes longer
        // than the request.
        server.handlers.put("TESTECHO", request -> {
            BrokerServer.Reply reply = new BrokerServer.Reply();
            reply.data = (request.trCode + new String(request.body)).getBytes();
            return reply;
        });
        session.connected();
        // 10000 bytes that cycle through a to z (i % 26).
        byte[] body = new byte[10000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) ('a' + i % 26);
        }

        // A positive return is the slot assigned to the request; the timeout test matches on that
        // value.
        assertTrue(ServiceFacade.sendRequest(request("TESTECHO", body)) > 0);

        BrokerSession.waitFor(() -> !heard.isEmpty());
        assertEquals("TESTECHO" + new String(body), new String(((ResponseMessage) heard.get(0)).body));
    }

    @Test
    public void aTrWithoutAHandlerGetsTheServersErrorReply() throws Exception {
        session.connected();

        ServiceFacade.sendRequest(request("NOSUCHTR", "x".getBytes()));

        BrokerSession.waitFor(() -> !heard.isEmpty());
        ErrorResponse error = (ErrorResponse) heard.get(0);
        // For a TR without a handler, the server replies with error code 99999, padded with
        // spaces, and a message that begins with the TR code.
        assertEquals("99999", error.errorCode.trim());
        assertTrue(error.errorMessage.trim().startsWith("NOSUCHTR"));
    }

    @Test
    public void aTrThatGetsNoReplyTimesOut() throws Exception {
        // Returning null makes the server send nothing, so only the request's timeout can end it.
        server.handlers.put("TESTWAIT", request -> null);
        session.connected();
        Request request = request("TESTWAIT", "x".getBytes());
        request.timeout = 1000;

        int slot = ServiceFacade.sendRequest(request);

        BrokerSession.waitFor(() -> heard.contains("timeout " + slot));
    }

    @Test
    public void realTimeKeysAreAddedAndCancelledAtTheServer() throws Exception {
        session.connected();
        PacketListener listener = (IncomingPacket packet) -> { };
        OutgoingPacket packet = new OutgoingPacket();
        packet.code = "S01";
        // A key length of 6 splits the 12 data bytes into two keys, 005930 and 000660, and the
        // server must register both under S01.
        packet.length = 6;
        packet.data = "005930000660".getBytes();
        packet.listener = listener;

        assertTrue(ServiceFacade.handlePayload(packet));
        BrokerSession.waitFor(() -> server.registeredKeys("S01").equals(new HashSet<>(Arrays.asList("005930", "000660"))));

        // Passing the same listener to dispatchTo for S01 must leave the server with no keys for
        // S01.
        ServiceFacade.dispatchTo("S01", listener);
        BrokerSession.waitFor(() -> server.registeredKeys("S01").isEmpty());
    }

    @Test
    public void aRealTimeFrameOfSeveralRecordsSkipsTheOnesNobodyWaitsFor() throws Exception {
        session.connected();
        List<String> records = new ArrayList<>();
        OutgoingPacket packet = new OutgoingPacket();
        packet.code = "S01";
        packet.length = 6;
        // Only 005930 is registered for S01 here.
        packet.data = "005930".getBytes();
        packet.listener = (IncomingPacket in) -> records.add(in.key + " " + new String(in.data));
        assertTrue(ServiceFacade.handlePayload(packet));

        // an unknown code, a key nobody registered, then the registered key: code, key, size, count, data
        String body = "P0003" + "X99" + String.format("%-32s", "A") + "000401" + "abcd"
                + "S01" + String.format("%-32s", "000660") + "000301" + "xyz"
                + "S01" + String.format("%-32s", "005930") + "000501" + "trade";
        // The frame is the body's length as eight zero-padded digits followed by the body. It goes
        // straight to PacketManager with the core's store, not through the server.
        byte[] frame = (String.format("%08d", body.length()) + body).getBytes();
        PacketManager.dispatchPacket(ServiceFacade.core.store, frame, frame.length);

        BrokerSession.waitFor(() -> !records.isEmpty());
        // Both earlier records are skipped without losing the third, so the listener hears only
        // "005930 trade".
        assertEquals(Arrays.asList("005930 trade"), records);
    }

    @Test
    public void aRefusedConnectionReportsItsStatus() throws Exception {
        // Binding port 0 gets a free port, and closing it at once leaves a port with no listener,
        // so the connect is refused.
        ServerSocket closed = new ServerSocket(0);
        int port = closed.getLocalPort();
        closed.close();

        session.connect(port);

        // The session records each state the connection reports, and a refused connect must report
        // -3.
        BrokerSession.waitFor(() -> session.states.contains(-3));
    }
}
