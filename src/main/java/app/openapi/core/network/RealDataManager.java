/*
 * Forwards each real-time packet it receives to the receiver field and drops packets while the
 * receiver is null. The static instance, the context and the handler are only stored here.
 */
package app.openapi.core.network;

import android.content.Context;
import android.os.Handler;

import app.api.PacketListener;
import app.network.packet.IncomingPacket;

/** Hands the real-time packets that it is registered for to the receiver. */
public class RealDataManager implements PacketListener {

    public static RealDataManager instance;

    public final Context context;
    public Handler handler;
    public PacketListener receiver;

    public RealDataManager(Context context) {
        this.context = context;
    }

    @Override
    public void onPacketReceived(IncomingPacket packet) {
        if (receiver != null) {
            receiver.onPacketReceived(packet);
        }
    }
}
