package app.cache.storage;

import android.content.SharedPreferences;
import android.util.Log;

import app.eldaren.LicenseManager;
import app.openapi.core.util.DeviceInfo;

/**
 * The library's stored settings, the "openapi_config" preferences that SmartChampAPI opens, and
 * its log.
 */
public class ConfigPrefs {

    public static SharedPreferences prefs;

    public static String getString(String key, String defaultValue) {
        return prefs == null ? defaultValue : prefs.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        if (prefs != null) {
            prefs.edit().putString(key, value).apply();
        }
    }

    /** A flag; one stored as text counts as set when it is "1" or "true". */
    public static boolean getBoolean(String key, boolean defaultValue) {
        Object value = prefs == null ? null : prefs.getAll().get(key);
        if (value instanceof String) {
            return "1".equals(value) || "true".equals(value);
        }
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    public static void putBoolean(String key, boolean value) {
        if (prefs != null) {
            prefs.edit().putBoolean(key, value).apply();
        }
    }

    /** The id of the user who logged in last. */
    public static String getUserId() {
        return getString("login.user.id", "");
    }

    public static void saveUserId(String userId) {
        putString("login.user.id", userId);
    }

    /** Keeps the certificate password encrypted ("" forgets it). */
    public static void saveCertPassword(String password) {
        putString("login.cert.pwd.aes", password == null || password.isEmpty() ? "" : LicenseManager.encryptAes(password, "SECRET_KEY"));
    }

    public static void setSessionToken(String token) {
        putString("login.session.token", token);
    }

    public static void log(String tag, String message) {
        if (DeviceInfo.logEnabled) {
            Log.d(tag, message);
        }
    }
}
