package app.handshake;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The crypto modules that have been loaded, in load order.
 */
public class ModuleRegistry {

    public static final Set<String> modules = new LinkedHashSet<>();

    public static synchronized void register(String name) {
        modules.add(name);
    }
}
