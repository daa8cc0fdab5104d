package app.client.core.comm.state;

/**
 * The device's network: the current radio state (statics) and a snapshot of which networks are
 * up (an instance).
 */
public class NetworkState {

    /** 1 to 3 a usable network, 0 none, -1 lost and waiting for it to come back. */
    public static int networkType = 0;
    /** GSM signal 0 to 31, 99 unknown. */
    public static int gsmSignal = 99;
    /** Wi-Fi level 0 to 9. */
    public static int wifiLevel = 0;
    public static int reconnectAttempts = 0;
    public static boolean gsmAvailable = false;

    public boolean mobile;
    public boolean wifi;
    /** The active network's type name, "" with none. */
    public String networkId = "";
}
