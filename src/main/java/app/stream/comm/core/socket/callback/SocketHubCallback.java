package app.stream.comm.core.socket.callback;

import app.socket.SocketSession;

import java.util.HashMap;

/**
 * Hears the status of a socket hub session: SocketSession's status codes, with "ErrorCode" in
 * info for the failures.
 */
public interface SocketHubCallback extends SocketSession.StatusListener {

    void onConnectStatus(String key, byte status, HashMap<String, Object> info);
}
