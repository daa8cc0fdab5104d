/*
 * Opens one TCP connection on a background thread for a session key and registers it with the
 * SocketManager. run reuses the Connection stored under the key or makes a new one, then resolves
 * the host and connects with a 15-second timeout. It then starts a Reader and a Writer thread on
 * the socket's streams, marks the Connection connected and dispatches STATUS_CONNECTED. A failed
 * look-up or other I/O error becomes STATUS_CONNECT_ERROR, and an expired connect becomes
 * STATUS_CONNECT_TIMEOUT. Whatever the outcome, the finally block stores the Connection in the
 * sessions map under the key.
 */
package app.socket;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class ConnectTask implements Runnable {
    public final SocketManager manager;
    public final String key, host;
    public final int port;
    /**
     * This must be a SocketSession, because run casts it to one to dispatch every status event.
     */
    public final SocketManager.Callback callback;

    public ConnectTask(SocketManager manager, final String key,
                final String host, final int port,
                SocketManager.Callback callback) {
        this.manager = manager;
        this.key = key;
        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    @Override
    public void run() {
        SocketManager.Connection session = null;
        try {
            // Reusing the stored Connection means the fields set below replace those of any
            // earlier connection under the same key.
            if (manager.sessions.containsKey(key)) {
                session = manager.sessions.get(key);
            }

            if (session == null) {
                session = manager.new Connection();
            }
            // Set before the host is looked up, so that a failed look-up is reported too.
            session.callback = callback;

            InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(host), port);

            // socket connecting
            session.socket = new Socket();
            // The timeout is 15000 ms; when it expires, connect throws SocketTimeoutException.
            // That exception is a subclass of IOException, so its catch has to come before the
            // IOException handler.
            session.socket.connect(addr, 15000);

            Socket s = session.socket;
            String localAddr = s.getLocalAddress().toString().replace("/", "");
            if (localAddr != null && localAddr.equals("")) {
            }

            // prepare stream
            DataInputStream input = new DataInputStream(session.socket.getInputStream());
            DataOutputStream output = new DataOutputStream(session.socket.getOutputStream());

            session.reader = manager.new Reader();
            session.writer = manager.new Writer();

            // Both threads find their Connection through this key in manager.sessions. A new
            // Connection is only stored there by the finally block, so until then the Reader keeps
            // looping without reading.
            session.reader.input = input;
            session.reader.key = key;
            session.reader.start();

            session.writer.output = output;
            session.writer.key = key;
            session.writer.start();

            // This is set only once both threads are running. SocketSession.connect checks it to
            // decide whether to close an existing session first.
            session.connected = true;

            SocketSession socketSession = (SocketSession)session.callback;
            socketSession.dispatch(SocketSession.STATUS_CONNECTED, null, null, 0);
        } catch (UnknownHostException e) {
            e.printStackTrace();
            if (session.callback != null) {
                SocketSession socketSession = (SocketSession) session.callback;
                socketSession.dispatch(SocketSession.STATUS_CONNECT_ERROR, null, null, 0);
            }
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            if (session.callback != null) {
                SocketSession socketSession = (SocketSession) session.callback;
                socketSession.dispatch(SocketSession.STATUS_CONNECT_TIMEOUT, null, null, 0);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (session.callback != null) {
                SocketSession socketSession = (SocketSession) session.callback;
                socketSession.dispatch(SocketSession.STATUS_CONNECT_ERROR, null, null, 0);
            }
        } finally {
            // The Connection is stored even after a failed attempt. send and sendBatch return
            // false for it while its writer is still null.
            manager.sessions.put(key, session);
        }
    }
}
