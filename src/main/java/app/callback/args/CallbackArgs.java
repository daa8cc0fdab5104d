package app.callback.args;

/**
 * What a subscriber is handed with a record: nothing beyond the call itself.
 */
public class CallbackArgs {
}
