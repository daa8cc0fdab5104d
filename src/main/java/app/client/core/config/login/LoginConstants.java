package app.client.core.config.login;

/**
 * The session of the logged-in user and the servers it reaches.
 */
public class LoginConstants {

    public static LoginConstants instance;

    /** "0" the real server, "1" the test server. */
    public static String serverMode = "0";
    /** The host that the socket hub logged in to last. */
    public static String serverIp = "";
    /** The secondary (trace) socket's server. */
    public static String serverHost = "";
    public static int serverPort = 0;

    public String userId = "";
    /** "0" not logged in; 2 with id and password, 3 with a certificate (trading). */
    public String loginType = "0";
    /** Allows the socket hub's reconnect. */
    public boolean enabled = false;
    /** The server's id from the connection's 'I' frame. */
    public String serverId = "";

    public static String getUserId() {
        return instance == null ? "" : instance.userId;
    }

    public static String getLoginType() {
        return instance == null ? "0" : instance.loginType;
    }
}
