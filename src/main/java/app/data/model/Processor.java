package app.data.model;

import app.api.PacketListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The real-time registrations of one code: listeners by key, or, for a code without keys
 * (count 0), listeners of the whole code. The server is asked for a key when its first listener
 * comes and told to drop it when its last one goes.
 */
public class Processor {

    /** The width of a key, 0 for a code without keys. */
    public int count;
    public HashMap<String, HashSet<PacketListener>> keys = new HashMap<>();
    /** Listeners of the whole code. */
    public HashSet<PacketListener> pending = new HashSet<>();

    public Processor(int count) {
        this.count = count;
    }

    /** Adds the listener to the key; true when the key is new and must be asked for. */
    public boolean register(String key, PacketListener listener) {
        HashSet<PacketListener> listeners = keys.get(key);
        boolean added = listeners == null;
        if (added) {
            listeners = new HashSet<>();
            keys.put(key, listeners);
        }
        listeners.add(listener);
        return added;
    }

    /** Adds a listener of the whole code; true when it is the first. */
    public boolean accepts(PacketListener listener) {
        boolean first = pending.isEmpty();
        pending.add(listener);
        return first;
    }

    /** Removes the listener from the key; true when the key has none left and must be dropped. */
    public boolean matches(String key, PacketListener listener) {
        HashSet<PacketListener> listeners = keys.get(key);
        if (listeners == null || !listeners.remove(listener)) {
            return false;
        }
        if (listeners.isEmpty()) {
            keys.remove(key);
            return true;
        }
        return false;
    }

    /** Removes a listener of the whole code; true when it was the last. */
    public boolean acceptsAll(PacketListener listener) {
        return pending.remove(listener) && pending.isEmpty();
    }

    /** The keys that the listener is registered for. */
    public ArrayList<String> getKeys(PacketListener listener) {
        ArrayList<String> found = new ArrayList<>();
        for (Map.Entry<String, HashSet<PacketListener>> entry : keys.entrySet()) {
            if (entry.getValue().contains(listener)) {
                found.add(entry.getKey());
            }
        }
        return found;
    }

    public boolean isDone() {
        return keys.isEmpty() && pending.isEmpty();
    }
}
