package app.screen;

import app.api.Callback;

/**
 * A Callback that also keeps the code and message of the reply it heard.
 */
public abstract class ResultCallback implements Callback {

    public String errorCode;
    public String errorMessage;
}
