package app.cache.storage;

import android.content.Context;

/**
 * The host app's context, kept for the parts of the library that are not handed one.
 */
public class AppContextHolder {

    public static Context context;
}
