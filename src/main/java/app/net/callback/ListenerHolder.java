package app.net.callback;

import android.content.Context;

/**
 * What SmartChampAPI holds for the host app: its context and its listeners.
 */
public class ListenerHolder {

    public Context context;
}
