package app.comm.packet;

import android.content.Context;

/**
 * The label of the app in the traffic traces: at most 7 characters of the last part of its
 * package name.
 */
public class TraceLabel {

    public static String get(Context context) {
        String name = context == null ? "" : context.getPackageName();
        name = name.substring(name.lastIndexOf('.') + 1);
        return name.length() > 7 ? name.substring(0, 7) : name;
    }
}
