package app.api;

import app.network.packet.IncomingPacket;

/**
 * Hears the real-time pushes of the codes and keys that it registered.
 */
public interface PacketListener {

    void onPacketReceived(IncomingPacket packet);
}
