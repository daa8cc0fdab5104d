package app.stream.comm.core.socket.hub;

import app.socket.SocketSession;
import app.stream.comm.core.registry.RecoveryManager;

/**
 * The socket hub session: JSON messages in WebSocket text frames over a plain socket, the second
 * transport of ConnectionManager. Nothing in the library logs in to a hub, so it stays
 * unconnected; what it receives is read frame by frame and not handed on.
 */
public class SocketHub extends SocketSession {

    private static SocketHub instance;

    public RecoveryManager registry = new RecoveryManager();
    /** The last status the connection reported. */
    public int status = -1;

    public SocketHub() {
        key = "HUB";
    }

    public static synchronized SocketHub getInstance() {
        if (instance == null) {
            instance = new SocketHub();
        }
        return instance;
    }

    public void notifyStatus(int status) {
        this.status = status;
    }

    /** Drops each whole frame: 0x81, a 7-bit length or 126 and a 16-bit length, the payload. */
    @Override
    public void onReceive(int length) {
        while (size >= 2) {
            int payload = buffer[1] & 0x7F;
            int header = 2;
            if (payload == 126) {
                if (size < 4) {
                    return;
                }
                payload = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                header = 4;
            }
            if (size < header + payload) {
                return;
            }
            consume(header + payload);
        }
    }
}
