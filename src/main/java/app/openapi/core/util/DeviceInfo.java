package app.openapi.core.util;

import app.cache.storage.NetworkMonitor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * What the library knows of the device and of itself; SmartChampAPI fills it once.
 */
public class DeviceInfo {

    public static boolean initialized = false;
    /** Turns the library's own log on. */
    public static boolean logEnabled = false;
    public static String model = Build.MODEL;
    public static String osVersion = "";
    public static int sdkInt;
    public static String androidId = "";
    /** The serial number, or "Above29" from API 29 on, where apps may not read it. */
    public static String terminalNo = "unknown";
    public static String phoneNumber = "";
    public static String phoneNumberId = "";
    public static String deviceId = "";
    /** The Wi-Fi MAC address as hex digits. */
    public static String macAddress = "";
    /** The host app's package and version. */
    public static String appInfo = "";
    /** The library's version, major.minor.patch. */
    public static String apiVersionName = "";
    public static int majorVersion;
    public static int minorVersion;
    public static int patchVersion;

    /** The client's address as 12 digits, as the connection found it. */
    public static String getClientInfo() {
        return NetworkMonitor.clientIp == null ? "" : NetworkMonitor.clientIp;
    }

    /** "package versionName" of the host app. */
    public static String loadAppInfo(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.packageName + " " + info.versionName;
        } catch (Exception e) {
            return context.getPackageName();
        }
    }

    /** The phone number in the 20 bytes that the packets give it. */
    public static String getPhoneNumberPacket() {
        return String.format("%-20s", phoneNumber);
    }

    public static String getApiVersion() {
        return apiVersionName;
    }

    public static String getMacAddress() {
        return macAddress;
    }
}
