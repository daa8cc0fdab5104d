package app.net;

import app.comm.packet.ConnectionManager;
import app.data.buffer.PacketBuffer;
import app.net.callback.ListenerHolder;

/**
 * Hears the server's version reply ('V' frames), which may come in segments: PacketManager
 * gathers them in pendingData and hands the whole data on.
 */
public abstract class VersionHandler implements ConnectionManager.ResponseListener {

    public PacketBuffer pendingData;
    /** Whose context shows the failure message. */
    public ListenerHolder owner;

    /** The version data, or null when the reply carried none. */
    public abstract void onVersionData(byte[] data);
}
