package app.client.core.comm.notify;

import android.os.Handler;

import app.client.core.comm.state.NetworkState;
import app.comm.packet.ConnectionManager;
import app.comm.packet.ServiceFacade;

/**
 * Tells the host's event handler that the network changed: message 6, arg1 1 when a usable
 * network is up, 0 when none is.
 */
public class NotificationUpdater {

    public static void update() {
        ConnectionManager core = ServiceFacade.core;
        Handler handler = core == null ? null : core.callbackHandler;
        if (handler != null) {
            int type = NetworkState.networkType;
            handler.sendMessage(handler.obtainMessage(6, type >= 1 && type <= 3 ? 1 : 0, 0));
        }
    }
}
