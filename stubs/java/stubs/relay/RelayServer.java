/*
 * Stand-in for the certificate relay server, on loopback, for the tests and the example host. It
 * speaks the packets that the library's SecureChannelClient writes and reads, one request a
 * connection: "R1" registers an auth number's index (the hex SHA-1 of the 12 digits, as the
 * KSNative replacement derives it), "S1" keeps the encrypted payload that an export sends under a
 * registered index and answers "S2", and "R2" hands that payload, once, to the import that gives
 * the index. An unknown or used index is refused. The relay never sees the digits, so it cannot
 * read what it relays: both ends derive the same key and IV from them.
 */
package stubs.relay;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer implements Closeable {

    /** The refusal of an index that no R1 registered, or whose payload was handed on. */
    public static final String UNKNOWN_NUMBER = "ER201";

    private static final byte[] NOTHING = new byte[0];

    private final ServerSocket socket;
    /** Registered indexes and the payload sent under each (NOTHING until an export sends one). */
    private final Map<String, byte[]> payloads = new ConcurrentHashMap<>();

    public RelayServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "relay");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                serve(client);
            } catch (IOException e) {
                // closed, or a client that went away: the next one is served
            }
        }
    }

    private void serve(Socket client) throws IOException {
        DataInputStream in = new DataInputStream(client.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        String kind = new String(head, 0, 2, StandardCharsets.US_ASCII);
        byte[] packet = new byte[(head[2] & 0xFF) << 8 | head[3] & 0xFF];
        in.readFully(packet);
        String index = new String(packet, 0, 40, StandardCharsets.US_ASCII);
        byte[] reply;
        if (kind.equals("R1")) {
            payloads.put(index, NOTHING);
            reply = reply("R1", index, "SC101", "registered", null);
        } else if (kind.equals("S1")) {
            int length = (packet[40] & 0xFF) << 8 | packet[41] & 0xFF;
            if (payloads.replace(index, Arrays.copyOfRange(packet, 42, 42 + length)) == null) {
                reply = reply("S2", index, UNKNOWN_NUMBER, "unknown auth number", null);
            } else {
                reply = reply("S2", index, "SC301", "certificate sent", null);
            }
        } else if (kind.equals("R2")) {
            byte[] payload = payloads.get(index);
            if (payload == null || payload.length == 0) {
                reply = reply("R2", index, UNKNOWN_NUMBER, "no certificate under this auth number", null);
            } else {
                payloads.remove(index);
                reply = reply("R2", index, "SC201", "certificate received", payload);
            }
        } else {
            return;
        }
        client.getOutputStream().write(reply);
    }

    /** kind | u16 length | index (40) | u8 code length | code | u16 text length | text | [u16 | payload]. */
    private static byte[] reply(String kind, String index, String code, String text, byte[] payload) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(index.getBytes(StandardCharsets.US_ASCII));
        body.write(code.length());
        body.writeBytes(code.getBytes(StandardCharsets.US_ASCII));
        writeBlock(body, text.getBytes(StandardCharsets.US_ASCII));
        if (payload != null) {
            writeBlock(body, payload);
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.writeBytes(kind.getBytes(StandardCharsets.US_ASCII));
        frame.write(body.size() >> 8);
        frame.write(body.size());
        frame.writeBytes(body.toByteArray());
        return frame.toByteArray();
    }

    private static void writeBlock(ByteArrayOutputStream out, byte[] block) {
        out.write(block.length >> 8);
        out.write(block.length);
        out.writeBytes(block);
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
