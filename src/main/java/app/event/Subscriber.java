package app.event;

import app.callback.args.CallbackArgs;

/**
 * Hears each record that a real-time field receives.
 */
public interface Subscriber {

    void commit(CallbackArgs args);
}
