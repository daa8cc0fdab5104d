package app.security.keystore;

import java.util.HashMap;

/**
 * A store of the local and remote keys, current and previous. loadKeys(null) reads the configured
 * files; a map ("REMOTE_CERTIFICATE", "REMOTE_PUBLIC_KEY", ...) replaces the entries it holds.
 */
public interface KeyStorage {

    void loadKeys(HashMap keys);
}
