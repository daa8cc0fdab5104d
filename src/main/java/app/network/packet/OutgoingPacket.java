package app.network.packet;

import app.api.PacketListener;

import java.util.ArrayList;

/**
 * A real-time registration: the code, and its keys, each length bytes wide, one after another
 * in data. length 0 registers the whole code.
 */
public class OutgoingPacket {

    public String code;
    public int length;
    public byte[] data;
    public PacketListener listener;

    /** 12 registers through the socket hub, with the keys in fields and the JSON in body. */
    public int kind;
    public ArrayList<String> fields = new ArrayList<>();
    public byte[] body;
    /** "P" for price data. */
    public String type;
    public boolean realFlag;
    /** The value block of the real-time layout that registered. */
    public String valueName;
    /** The keys keep their order. */
    public boolean partial;

    /** The number of keys. */
    public int size() {
        return length <= 0 || data == null ? 0 : data.length / length;
    }

    public String get(int index) {
        return new String(data, index * length, length);
    }
}
