package app.cache.storage;

import android.content.SharedPreferences;

/**
 * The library's stored settings, the "openapi_config" preferences that SmartChampAPI opens.
 */
public class DebugLog {

    public static SharedPreferences prefs;

    public static String getString(String key, String defaultValue) {
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }
}
