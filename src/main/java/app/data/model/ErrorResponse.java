package app.data.model;

import app.api.Callback;

/**
 * The code and message of a TR reply, for an error or for the result of a good reply.
 */
public class ErrorResponse {

    public int slot;
    public Callback callback;
    public boolean isError;
    public String errorCode;
    public String errorMessage;
}
