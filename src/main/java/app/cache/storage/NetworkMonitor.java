package app.cache.storage;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.client.core.comm.state.NetworkState;
import app.openapi.core.util.DeviceInfo;

/**
 * The connection's view of the device's network.
 */
public class NetworkMonitor {

    /** Logs each real-time registration. */
    public static boolean debug = false;
    /** The client's address as the connection found it: 12 digits for IPv4. */
    public static String clientIp = "";
    /** The network when it was last looked at. */
    public static NetworkState current = null;

    /** The library's version, as the socket hub's login gives it. */
    public static String getVersion() {
        return DeviceInfo.apiVersionName;
    }

    /** The networks that are up now, or null when the device cannot tell. */
    public static NetworkState getState(Context context) {
        ConnectivityManager manager = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return null;
        }
        NetworkState state = new NetworkState();
        NetworkInfo active = manager.getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
            state.mobile = active.getType() == ConnectivityManager.TYPE_MOBILE;
            state.wifi = active.getType() == ConnectivityManager.TYPE_WIFI;
            state.networkId = active.getTypeName();
        }
        return state;
    }
}
