package app.client.core.config.login;

import app.ConfigStore;

import java.util.Map;

/**
 * The session of the logged-in user and the servers it reaches.
 */
public class LoginConstants {

    public static LoginConstants instance;

    /** "1" sends the phone number with the login TRs. */
    public static final String CMN_PHONE_FLAG = "0";

    /** "0" the real server, "1" the test server. */
    public static String serverMode = "0";
    /** The host that the socket hub logged in to last. */
    public static String serverIp = "";
    /** The secondary (trace) socket's server. */
    public static String serverHost = "";
    public static int serverPort = 0;

    public String userId = "";
    /** "0" not logged in, "1" again with the stored session, "2" with id and password, "3" with a certificate. */
    public String loginType = "0";
    /** Allows the socket hub's reconnect. */
    public boolean enabled = false;
    /** The server's id from the connection's 'I' frame. */
    public String serverId = "";
    /** The server group whose notices (ZMG "S_") the user hears. */
    public String serverCode = "";

    public boolean loggedIn;
    /** Logged in with id and password only. */
    public boolean nonCertLogin;
    public String userName = "";
    public String cif = "";
    public String certDn = "";
    /** Base64 of the password, the phone number and the session token. */
    public String password = "";
    public String cellNo = "";
    public String sessionToken = "";

    public static String getUserId() {
        return instance == null ? "" : instance.userId;
    }

    public static String getLoginType() {
        return instance == null ? "0" : instance.loginType;
    }

    public static void setLoginType(String loginType) {
        if (instance != null) {
            instance.loginType = loginType;
        }
    }

    public static String getCif() {
        return instance == null ? "" : instance.cif;
    }

    public static String getSessionToken() {
        return instance == null ? "" : instance.sessionToken;
    }

    /** Ends the session: nobody is logged in. */
    public static void clear() {
        LoginConstants session = instance;
        if (session != null) {
            session.loggedIn = false;
            session.nonCertLogin = false;
            session.userId = "";
            session.loginType = "0";
            session.userName = "";
            session.cif = "";
            session.certDn = "";
            session.password = "";
            session.cellNo = "";
            session.sessionToken = "";
        }
    }

    /** Whether the user takes overseas real-time quotes of the market ("NYS", ...; "" any market). */
    public static boolean isEnabled(String market) {
        for (Map.Entry<String, String> setting : ConfigStore.params.entrySet()) {
            if (setting.getKey().startsWith("OVERSEA_SISE_YN_" + market) && "Y".equals(setting.getValue())) {
                return true;
            }
        }
        return false;
    }
}
