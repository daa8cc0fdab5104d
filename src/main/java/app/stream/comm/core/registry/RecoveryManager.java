package app.stream.comm.core.registry;

import app.data.model.Processor;
import app.data.model.Slot;
import app.json.JsonMessage;

import java.util.HashMap;

/**
 * The socket hub's session: the JSON channel's login fields (JsonMessage), its request slots and
 * its real-time registrations.
 */
public class RecoveryManager extends JsonMessage {

    public HashMap<String, Processor> processors = new HashMap<>();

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
}
