package app.data.model;

import app.api.Callback;

import java.util.HashMap;

/**
 * A TR reply as it is put together from its parts: the header fields ("recerrortype",
 * "recerrorcode", "recerrormsg"), the next keys, and the body data.
 */
public class ResponseMessage {

    public int slot;
    public int status;
    public Callback callback;
    public Object tag;
    /** 1 when the server has more rows. */
    public byte nextFlag;
    public byte[] nextKeys;
    public HashMap<String, HeaderField> fields = new HashMap<>();
    public byte[] body = new byte[0];

    public void reset() {
        status = 0;
        nextFlag = 0;
        nextKeys = null;
        fields.clear();
        body = new byte[0];
    }

    public void append(byte[] data, int offset, int length) {
        if (length <= 0) {
            return;
        }
        byte[] grown = new byte[body.length + length];
        System.arraycopy(body, 0, grown, 0, body.length);
        System.arraycopy(data, offset, grown, body.length, length);
        body = grown;
    }
}
