package app;

import app.cache.storage.ConfigPrefs;

import java.util.HashMap;
import java.util.Map;

/**
 * The library's global settings ("&MEDIA_CODE", "&OS_TYPE", "OVERSEA_SISE_YN_NYS", ...), shared
 * by every part of the library.
 */
public class ConfigStore {

    public static HashMap<String, String> params = new HashMap<>();

    /** The value, or "" when the key is not set. */
    public static String getValue(String key) {
        String value = params.get(key);
        return value == null ? "" : value;
    }

    public static void put(String key, String value) {
        params.put(key, value);
    }

    /** Keeps the settings in the library's preferences ("param." and the key). */
    public static void save() {
        for (Map.Entry<String, String> param : params.entrySet()) {
            ConfigPrefs.putString("param." + param.getKey(), param.getValue());
        }
    }
}
