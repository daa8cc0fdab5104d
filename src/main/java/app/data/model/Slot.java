package app.data.model;

import app.api.Callback;

/**
 * One of the connection's request slots. state 0 free, 1 sent, 2 first part received, 3 more
 * parts received, 4 done.
 */
public class Slot {

    public byte state;
    public Callback callback;
    public Object tag;
    public ResponseMessage response;
    /** Milliseconds from the start, or the last part, that the reply may take. */
    public long deadline;
    public long startTime;
    public long updatedAt;

    public boolean isTimedOut() {
        return (state == 1 || state == 2 || state == 3)
                && System.currentTimeMillis() - Math.max(startTime, updatedAt) > deadline;
    }

    public void release() {
        state = 0;
        callback = null;
        tag = null;
        response = null;
        deadline = 0;
        startTime = 0;
        updatedAt = 0;
    }
}
