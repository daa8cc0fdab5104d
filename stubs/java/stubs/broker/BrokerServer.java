/*
 * Stand-in for the brokerage server, on loopback, for the tests and the example host. It speaks
 * the framing that the library's ConnectionManager and PacketManager implement and no more: an
 * 8-digit length, a 45-byte header and a 115-byte trailer (app.net.packet.frame), then the body.
 * It answers the client's first message with an 'I' frame whose key kind is '2', plays the
 * server's side of the key exchange (ServerHandshake), echoes 'H' frames, reads TR requests and
 * answers them through the TR handlers registered for their codes (encrypted, LZO1X-compressed
 * and chained F/C/E as the request and the reply's length ask), and keeps the real-time keys
 * that list requests add ('0') and cancel ('1'), for the real-time records that it pushes. A TR
 * code without a handler gets an error reply.
 */
package stubs.broker;

import app.net.packet.frame.PacketHeader;
import app.net.packet.frame.PacketTrailer;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.lzo_uintp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BrokerServer implements Closeable {

    public static final Charset EUC_KR = Charset.forName("EUC-KR");
    /** Reply bodies longer than this go out in several frames. */
    public static final int CHUNK = 4096;

    /** Computes a TR's reply from its request; null sends no reply. */
    public interface TrHandler {
        Reply handle(TrRequest request) throws Exception;
    }

    /** A TR request as the server read it. */
    public static class TrRequest {
        public String trCode;
        /** The user id of the request's user block. */
        public String userId = "";
        /** The next keys of a next-page request. */
        public byte[] nextKeys = new byte[0];
        public byte[] body = new byte[0];
        public Connection connection;
    }

    /** A TR reply: code and message, next keys (50 bytes each), and the data. */
    public static class Reply {
        public boolean error;
        public String code = "00000";
        public String message = "";
        public byte[] nextKeys = new byte[0];
        public byte[] data = new byte[0];

        public static Reply error(String code, String message) {
            Reply reply = new Reply();
            reply.error = true;
            reply.code = code;
            reply.message = message;
            return reply;
        }
    }

    public final int port;
    public final Map<String, TrHandler> handlers = new ConcurrentHashMap<>();
    public final List<Connection> connections = new CopyOnWriteArrayList<>();
    /** The latest API version, and the master files by name, that version requests ('V') get. */
    public volatile String apiVersion = "1.0.0";
    public final Map<String, byte[]> masterFiles = new ConcurrentHashMap<>();

    private final ServerHandshake.Identity identity;
    private final ServerSocket serverSocket;

    public BrokerServer() throws Exception {
        identity = new ServerHandshake.Identity();
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        port = serverSocket.getLocalPort();
        Thread acceptor = new Thread(this::accept, "broker-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            while (!serverSocket.isClosed()) {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                Thread reader = new Thread(connection, "broker-connection");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    public boolean isClosed() {
        return serverSocket.isClosed();
    }

    /** The keys registered for the code over all connections; "" stands for the whole code. */
    public Set<String> registeredKeys(String code) {
        Set<String> keys = new HashSet<>();
        for (Connection connection : connections) {
            Set<String> own = connection.registered.get(code);
            if (own != null) {
                keys.addAll(own);
            }
        }
        return keys;
    }

    /**
     * Pushes one record of the code's key ('P' frame) to every connection that registered the
     * key: code (3), key (32), record size (4), record count (2), the record.
     */
    public void push(String code, String key, byte[] record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("P0001".getBytes(EUC_KR));
        out.writeBytes(code.getBytes(EUC_KR));
        out.writeBytes(String.format("%-32s", key).getBytes(EUC_KR));
        out.writeBytes(String.format("%04d%02d", record.length, 1).getBytes(EUC_KR));
        out.writeBytes(record);
        byte[] frame = withLength(out.toByteArray());
        for (Connection connection : connections) {
            Set<String> keys = connection.registered.get(code);
            if (keys != null && keys.contains(key)) {
                try {
                    connection.send(frame);
                } catch (IOException closed) {
                    connections.remove(connection);
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    /** One client connection. */
    public class Connection implements Runnable {

        public final Socket socket;
        public final ServerHandshake handshake = new ServerHandshake(identity);
        /** Real-time keys by code. */
        public final Map<String, Set<String>> registered = new ConcurrentHashMap<>();
        private final byte[] sessionKey = new byte[32];

        Connection(Socket socket) {
            this.socket = socket;
            Arrays.fill(sessionKey, (byte) 'K');
            byte[] id = Integer.toHexString(System.identityHashCode(this)).getBytes(EUC_KR);
            System.arraycopy(id, 0, sessionKey, 0, Math.min(id.length, 32));
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] length = new byte[8];
                    in.readFully(length);
                    byte[] frame = new byte[8 + Integer.parseInt(new String(length, EUC_KR).trim())];
                    System.arraycopy(length, 0, frame, 0, 8);
                    in.readFully(frame, 8, frame.length - 8);
                    handle(frame);
                }
            } catch (Exception closed) {
                connections.remove(this);
            }
        }

        private void handle(byte[] frame) throws Exception {
            switch (frame[8]) {
                case 'I':
                    sendInfo();
                    break;
                case 'N':
                case 'U':
                case 'F':
                    handshake(frame);
                    break;
                case 'H':
                    send(frame);
                    break;
                case '0':
                case '1':
                    listRequest(frame);
                    break;
                case 'S':
                    transaction(frame);
                    break;
                case 'V':
                    version(frame);
                    break;
                default:
                    break;
            }
        }

        /** The connection info: session key at [58..90), key kind '2' (handshake) at [146]. */
        private void sendInfo() throws IOException {
            byte[] frame = new byte[147];
            Arrays.fill(frame, (byte) ' ');
            System.arraycopy(String.format("%08d", 139).getBytes(EUC_KR), 0, frame, 0, 8);
            frame[8] = 'I';
            System.arraycopy("00000001".getBytes(EUC_KR), 0, frame, 9, 8);
            frame[17] = 'D';
            frame[18] = 'I';
            System.arraycopy(sessionKey, 0, frame, 58, 32);
            System.arraycopy("BROKER-STANDIN".getBytes(EUC_KR), 0, frame, 90, 14);
            frame[146] = '2';
            send(frame);
        }

        /** A client token sits at 194 (length at [45..53)); the server's at 281. */
        private void handshake(byte[] frame) throws Exception {
            int tokenLength = Integer.parseInt(new String(frame, 45, 8, EUC_KR).trim());
            byte[] reply;
            byte status = '0';
            try {
                reply = handshake.reply(Arrays.copyOfRange(frame, 194, 194 + tokenLength));
            } catch (Exception e) {
                reply = null;
                status = '1';
            }
            if (reply == null) {
                reply = new byte[0];
            }
            PacketHeader header = new PacketHeader();
            header.requestKind = frame[8];
            header.bodyLength = String.format("%08d", reply.length).getBytes(EUC_KR);
            byte[] blocks = new byte[26 + 87];
            Arrays.fill(blocks, (byte) ' ');
            blocks[0] = status;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header.toBytes());
            out.write(new PacketTrailer().toBytes());
            out.write(blocks);
            out.write(reply);
            send(withLength(out.toByteArray()));
        }

        /**
         * A version request ('V'): "VER" gets the latest API version and a line "name md5" for each
         * master file; "GET name" gets the file (status '1' for an unknown one).
         */
        private void version(byte[] frame) throws Exception {
            String request = new String(frame, 16, frame.length - 16, EUC_KR).trim();
            byte[] data;
            if (request.startsWith("GET ")) {
                data = masterFiles.get(request.substring(4));
            } else {
                StringBuilder text = new StringBuilder(apiVersion).append('\n');
                for (Map.Entry<String, byte[]> file : masterFiles.entrySet()) {
                    StringBuilder md5 = new StringBuilder();
                    for (byte b : MessageDigest.getInstance("MD5").digest(file.getValue())) {
                        md5.append(String.format("%02x", b & 0xFF));
                    }
                    text.append(file.getKey()).append(' ').append(md5).append('\n');
                }
                data = text.toString().getBytes(EUC_KR);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[] {'V', '0', 'S', 'O', 'P', (byte) (data == null ? '1' : '0'), ' ', ' '});
            byte[] signatureAndVersion = new byte[266];
            Arrays.fill(signatureAndVersion, (byte) ' ');
            out.write(signatureAndVersion);
            if (data != null) {
                out.write(data);
            }
            send(withLength(out.toByteArray()));
        }

        /** Adds ('0') or cancels ('1') the listed keys of a code. */
        private void listRequest(byte[] frame) {
            int info = 168 + 26;
            String code = new String(frame, info + 23, 3, EUC_KR);
            int length = Integer.parseInt(new String(frame, info + 30, 6, EUC_KR).trim());
            String list = new String(frame, info + 36, length, EUC_KR).replace("\0", "");
            Set<String> keys = registered.computeIfAbsent(code, c -> ConcurrentHashMap.newKeySet());
            List<String> listed = new ArrayList<>();
            for (String key : list.split(",")) {
                listed.add(key.trim());
            }
            if (frame[8] == '0') {
                keys.addAll(listed);
            } else {
                keys.removeAll(listed);
                if (keys.isEmpty() || list.isEmpty()) {
                    registered.remove(code);
                }
            }
        }

        private void transaction(byte[] frame) throws Exception {
            PacketHeader header = new PacketHeader();
            header.parse(Arrays.copyOfRange(frame, 8, 53));
            PacketTrailer trailer = new PacketTrailer();
            trailer.parse(Arrays.copyOfRange(frame, 53, 168));
            boolean encrypted = header.encryptFlag == '1' || header.encryptFlag == '3';
            byte[] rest = Arrays.copyOfRange(frame, 168, frame.length);
            if (encrypted) {
                rest = handshake.decryptBody(rest);
            }

            TrRequest request = new TrRequest();
            request.trCode = new String(trailer.trCode, EUC_KR).trim();
            request.connection = this;
            int position = trailer.mode == 'C' ? 77 + 147 : 26;
            if (trailer.mode == 'C') {
                request.userId = new String(rest, 77 + 3, 9, EUC_KR).trim();
            }
            int keys = number(header.itemCount) * 50;
            request.nextKeys = Arrays.copyOfRange(rest, position, position + keys);
            int bodyLength = number(header.bodyLength);
            request.body = Arrays.copyOfRange(rest, rest.length - bodyLength, rest.length);

            TrHandler handler = handlers.get(request.trCode);
            Reply reply = handler == null
                    ? Reply.error("99999", request.trCode + " \uac70\ub798\ub294 \uc9c0\uc6d0\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.")
                    : handler.handle(request);
            if (reply != null) {
                sendReply(header, trailer, reply);
            }
        }

        private void sendReply(PacketHeader request, PacketTrailer trailer, Reply reply) throws Exception {
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            char more = reply.nextKeys.length > 0 ? '6' : '0';
            if (trailer.mode == 'C') {
                payload.write(block(77, reply.error ? '1' : '0', more));
                payload.write(block(147, ' ', ' '));
                payload.write(result(148, reply));
            } else {
                payload.write(block(26, reply.error ? '1' : '0', more));
                payload.write(result(87, reply));
            }
            payload.write(reply.nextKeys);
            payload.write(reply.data);
            byte[] body = payload.toByteArray();

            boolean encrypted = request.encryptFlag == '1' || request.encryptFlag == '3';
            boolean compressed = request.compressFlag == '1';
            int parts = Math.max(1, (body.length + CHUNK - 1) / CHUNK);
            for (int part = 0; part < parts; part++) {
                byte[] chunk = Arrays.copyOfRange(body, part * CHUNK, Math.min(body.length, (part + 1) * CHUNK));
                if (compressed) {
                    chunk = lzo(chunk);
                }
                if (encrypted) {
                    chunk = handshake.encryptBody(chunk);
                }
                PacketHeader header = new PacketHeader();
                header.requestKind = 'R';
                header.encryptFlag = encrypted ? (byte) '1' : (byte) '0';
                header.compressFlag = compressed ? (byte) '1' : (byte) '0';
                header.chainFlag = parts == 1 ? (byte) 'S' : part == 0 ? (byte) 'F' : part == parts - 1 ? (byte) 'E' : (byte) 'C';
                header.itemCount = String.format("%02d", reply.nextKeys.length / 50).getBytes(EUC_KR);
                header.bodyLength = String.format("%08d", chunk.length).getBytes(EUC_KR);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(header.toBytes());
                out.write(trailer.toBytes());
                out.write(chunk);
                send(withLength(out.toByteArray()));
            }
        }

        /** A block of spaces whose first bytes are the error type and the next flag. */
        private byte[] block(int size, char type, char next) {
            byte[] block = new byte[size];
            Arrays.fill(block, (byte) ' ');
            block[0] = (byte) type;
            block[1] = (byte) next;
            return block;
        }

        /** The result block: code (5 bytes) at 2 and message (80 bytes) at 7. */
        private byte[] result(int size, Reply reply) {
            byte[] block = block(size, ' ', ' ');
            byte[] code = reply.code.getBytes(EUC_KR);
            byte[] message = reply.message.getBytes(EUC_KR);
            System.arraycopy(code, 0, block, 2, Math.min(code.length, 5));
            System.arraycopy(message, 0, block, 7, Math.min(message.length, 80));
            return block;
        }

        public synchronized void send(byte[] frame) throws IOException {
            OutputStream out = socket.getOutputStream();
            out.write(frame);
            out.flush();
        }
    }

    private static int number(byte[] digits) {
        String text = new String(digits, EUC_KR).trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private static byte[] withLength(byte[] rest) {
        byte[] frame = new byte[8 + rest.length];
        System.arraycopy(String.format("%08d", rest.length).getBytes(EUC_KR), 0, frame, 0, 8);
        System.arraycopy(rest, 0, frame, 8, rest.length);
        return frame;
    }

    private static byte[] lzo(byte[] data) {
        byte[] out = new byte[data.length + data.length / 16 + 64 + 3];
        lzo_uintp length = new lzo_uintp();
        new LzoCompressor1x_1().compress(data, 0, data.length, out, 0, length);
        return Arrays.copyOf(out, length.value);
    }
}
