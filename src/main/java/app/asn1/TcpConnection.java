/*
 * Opens a blocking socket to the relay in the constructor and exposes its streams for callers to
 * read and write directly. A failure to connect becomes a ConnectionException whose message is
 * "host:port", and a failure to close becomes one whose message is "close".
 */
package app.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** A blocking TCP connection to the certificate relay. */
public class TcpConnection {

    public InputStream input;
    public OutputStream output;
    private final Socket socket;

    public TcpConnection(String host, int port) throws ConnectionException {
        try {
            socket = new Socket(host, port);
            input = socket.getInputStream();
            output = socket.getOutputStream();
        } catch (IOException e) {
            throw new ConnectionException(host + ":" + port, e);
        }
    }

    public void close() throws ConnectionException {
        try {
            socket.close();
        } catch (IOException e) {
            throw new ConnectionException("close", e);
        }
    }
}
