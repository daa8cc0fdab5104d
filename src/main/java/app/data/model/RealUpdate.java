package app.data.model;

import app.api.PacketListener;
import app.network.packet.IncomingPacket;

import java.util.HashSet;

/**
 * A real-time record and the listeners that it goes to.
 */
public class RealUpdate {

    public HashSet<PacketListener> listeners;
    public IncomingPacket data;
}
