/*
 * Static entry points over one shared ConnectionManager held in core: start builds it with its
 * PacketManager thread and shutdown hook, and stop tears both down and clears core. The remaining
 * methods forward to the manager. Most of them catch every exception, so calls made while core is
 * null return false or -3, or do nothing, instead of throwing. setReceiveEnabled toggles the
 * active flag on the manager's callback handler.
 */
package app.comm.packet;

import android.os.Handler;

import app.eldaren.LicenseManager;
import app.client.core.comm.state.NetworkState;
import app.net.packet.PacketManager;
import app.network.packet.OutgoingPacket;
import app.data.model.Request;
import app.api.PacketListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ServiceFacade {
    /**
     * This is null before start and after stop; NetworkStateReceiver reads it to find the callback
     * handler.
     */
    public static ConnectionManager core = null;

    /**
     * Returns true without changes when core already exists. reconnectMode also triggers
     * LicenseManager.init2, whose failure is only logged.
     */
    public static boolean start(boolean reconnectMode, boolean useSecondary) {
        if (core != null) {
            return true;
        } else {
            try {
                core = new ConnectionManager();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            if (core == null) {
                return false;
            } else {
                core.reconnectAllowed = reconnectMode;
                if (reconnectMode) {
                    try {
                        LicenseManager.init2();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                core.useSecondary = useSecondary;
                // stop removes this hook again, so start and stop must be called in pairs.
                Runtime.getRuntime().addShutdownHook(core.shutdownThread);
                // The packet store is created only if the manager did not create one; its thread
                // is then named PKMG and started.
                if (core.store == null) {
                    core.store = new PacketManager(core);
                }

                if (core.store != null) {
                    core.store.setName("PKMG");
                    core.store.start();
                }

                return true;
            }
        }
    }

    /**
     * Returns true when nothing is running. Otherwise it clears the license instance, unregisters
     * the hook, clears the slots and quits the worker looper before core.shutdown. A failure in
     * that sequence is logged and still reported as true, leaving core set.
     */
    public static boolean stop() {
        if (core == null) {
            return true;
        } else {
            try {
                if (core.reconnectAllowed && LicenseManager.instance != null) {
                    LicenseManager.instance = null;
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return false;
                }
            }

            try {
                Runtime.getRuntime().removeShutdownHook(core.shutdownThread);
                if (core.store != null) {
                    core.store.clearSlots();
                    Handler handler = core.store.workerHandler;
                    if (handler != null) {
                        try {
                            // Quitting the worker looper stops delivery of the frames that
                            // StreamReader posts to workerHandler.
                            handler.getLooper().quit();
                        } catch (Exception ignored) {
                            ;
                        }
                    }
                }

                core.shutdown();
                // A later start makes a new ConnectionManager.
                core = null;
                return true;
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                    return true;
                } catch (Exception e2) {
                    e2.printStackTrace();
                    return false;
                }
            }
        }
    }

    /**
     * A null core raises an exception inside the try, which is reported as false.
     */
    public static boolean isConnected() {
        try {
            return core.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isRetryExceeded() {
        try {
            return core.isRetryExceeded();
        } catch (Exception e) {
            return false;
        }
    }

    /** True while failed connection attempts are being retried. */
    public static boolean isRetrying() {
        // Reads the static ConnectionManager.retryCount, so it still answers when core is null, in
        // which case isRetryExceeded reports false.
        return ConnectionManager.retryCount > 0 && !isRetryExceeded();
    }

    /**
     * Requires network type 1, 2 or 3 and more than three reconnects; for example, type 2 with
     * reconnectCount 4 gives true, and with 3 gives false.
     */
    public static boolean isNetworkReady() {
        try {
            int type = NetworkState.networkType;
            if (type != 1 && type != 2 && type != 3) {
                return false;
            }
            return core.reconnectCount > 3;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The threshold is strictly above 10, so the 11th reconnect is the first to count.
     */
    public static boolean hasExceededRetries() {
        try {
            return core.reconnectCount > 10;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing silently when core is null.
     */
    public static void resetRetries() {
        try {
            core.reconnectCount = 0;
        } catch (Exception e) {
            ;
        }

    }

    /**
     * Forwards to the packet store's releaseSlot; any error, including a missing core or store,
     * gives false.
     */
    public static boolean sendCommand(int commandCode) {
        try {
            return core.store.releaseSlot(commandCode);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns sendTransaction's result, or -3 when the call throws.
     */
    public static int sendRequest(Request request) {
        try {
            return core.sendTransaction(request);
        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
    }

    /**
     * Data is dropped without notice when there is no secondary writer.
     */
    public static void sendData(String prefix, byte[] payload) {
        try {
            if (core.secondaryWriter != null) {
                core.secondaryWriter.write(prefix, payload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void dispatchTo(String key, PacketListener listener) {
        try {
            core.store.processPacketsFor(key, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Each key is processed separately, so if one processor throws, the error is logged and the
     * rest still run.
     */
    public static void dispatchAll(PacketListener listener) {
        try {
            PacketManager manager = core.store;

            try {
                // iterate over a copy so processors may change while dispatching
                Map snapshot = new HashMap<>(manager.processors);
                Iterator iter = snapshot.keySet().iterator();

                while (iter.hasNext()) {
                    try {
                        String key = (String) iter.next();
                        manager.processPacketsFor(key, listener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when there is no callback handler. Real-time payloads return registerReal's
     * result, and any other payload returns true without further work.
     */
    public static boolean handlePayload(OutgoingPacket payload) {
        try {
            if (core.callbackHandler == null) {
                return false;
            } else {
                return core.isRealTimeCode(payload) ? core.registerReal(payload) : true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void setReceiveEnabled(boolean enable, boolean force) {
        if (core == null) {
            return;
        }

        if (core.callbackHandler != null) {
            // This is a no-op when the state is unchanged. force matters only when disabling:
            // without it, resubscribeAll cancels every registration before the flag is cleared. Enabling never registers
            // anything here.
            if (core.callbackHandler.active != enable) {
                if (!force && !enable) {
                    core.resubscribeAll();
                }
                core.callbackHandler.active = enable;
            }
        }
    }
}
