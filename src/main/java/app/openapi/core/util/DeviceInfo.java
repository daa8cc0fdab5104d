package app.openapi.core.util;

import app.cache.storage.NetworkMonitor;

import android.os.Build;

/**
 * What the library knows of the device and of itself.
 */
public class DeviceInfo {

    /** Turns the library's own log on. */
    public static boolean logEnabled = false;
    public static String model = Build.MODEL;
    /** The library's version, major.minor.patch. */
    public static String apiVersionName = "";
    /** The serial number, or "Above29" from API 29 on, where apps may not read it. */
    public static String terminalNo = "unknown";

    /** The client's address as 12 digits, as the connection found it. */
    public static String getClientInfo() {
        return NetworkMonitor.clientIp == null ? "" : NetworkMonitor.clientIp;
    }
}
