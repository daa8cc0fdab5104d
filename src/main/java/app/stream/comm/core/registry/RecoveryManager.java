package app.stream.comm.core.registry;

import app.data.model.PacketResult;
import app.data.model.Processor;
import app.data.model.Slot;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The socket hub's session state: its login fields, its request slots and its real-time
 * registrations.
 */
public class RecoveryManager {

    /** Hears the hub session's recovery. */
    public interface Listener {
    }

    /** Largest chunk that the hub's writer is handed at once. */
    public static final int CHUNK_SIZE = 8192;

    public HashMap<String, Processor> processors = new HashMap<>();
    /** The login fields ("usid", "auth", ...). */
    public HashMap<String, Object> fields = new HashMap<>();
    public Listener listener;

    private final Slot[] slots = new Slot[64];
    private int nextSlot = 1;

    /** A free slot's id, or -1 when all are in use. */
    public synchronized int nextId() {
        for (int tried = 1; tried < slots.length; tried++) {
            int id = nextSlot;
            nextSlot = nextSlot + 1 < slots.length ? nextSlot + 1 : 1;
            if (slots[id] == null || slots[id].state == 0) {
                return id;
            }
        }
        return -1;
    }

    public synchronized Slot getSlot(int id) {
        if (id <= 0 || id >= slots.length) {
            return null;
        }
        if (slots[id] == null) {
            slots[id] = new Slot();
        }
        return slots[id];
    }

    /** The packet's bytes in pieces of at most CHUNK_SIZE. */
    public ArrayList<byte[]> toChunks(PacketResult packet) {
        ArrayList<byte[]> chunks = new ArrayList<>();
        for (int offset = 0; offset < packet.length; offset += CHUNK_SIZE) {
            int size = Math.min(CHUNK_SIZE, packet.length - offset);
            byte[] chunk = new byte[size];
            System.arraycopy(packet.data, offset, chunk, 0, size);
            chunks.add(chunk);
        }
        return chunks;
    }

    /** Rows [{a:1,b:2},{a:3,b:4}] become columns {a:[1,3],b:[2,4]}; anything else gives null. */
    public JSONObject transposeJson(Object rows) throws JSONException {
        if (!(rows instanceof JSONArray)) {
            return null;
        }
        JSONArray array = (JSONArray) rows;
        JSONObject columns = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            JSONObject row = array.getJSONObject(i);
            for (Iterator<String> names = row.keys(); names.hasNext(); ) {
                String name = names.next();
                if (!columns.has(name)) {
                    columns.put(name, new JSONArray());
                }
                columns.getJSONArray(name).put(row.get(name));
            }
        }
        return columns;
    }

    /** The login fields as JSON, sent with each request as its session log. */
    public Object toJson() {
        return new JSONObject(fields);
    }
}
