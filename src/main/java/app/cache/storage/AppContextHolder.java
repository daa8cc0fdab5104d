package app.cache.storage;

import android.content.Context;
import android.util.Log;

import app.openapi.core.util.DeviceInfo;
import app.text.HexDump;

import java.util.ArrayList;

/**
 * The host app's context, kept for the parts of the library that are not handed one, and small
 * helpers that those parts share.
 */
public class AppContextHolder {

    public static Context context;

    /** Logs the bytes in hex when the library's log is on. */
    public static void logBytes(String tag, String title, byte[] data, int offset, int length) {
        if (DeviceInfo.logEnabled) {
            Log.d(tag, title + "\n" + HexDump.hexDump(data, offset, length));
        }
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    /** The parts of text between the separators, empty parts included. */
    public static ArrayList<String> split(String text, String separator) {
        ArrayList<String> parts = new ArrayList<>();
        int start = 0;
        for (int end; (end = text.indexOf(separator, start)) >= 0; start = end + separator.length()) {
            parts.add(text.substring(start, end));
        }
        parts.add(text.substring(start));
        return parts;
    }
}
