package app.data.model;

import app.api.Callback;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A TR request as the connection sends it.
 */
public class Request {

    /** 0x10 encrypts the body, 0x20 asks for a compressed reply. */
    public byte options;
    public int encFieldCount;
    /** The encrypted fields: skip, type, name, pos, size, orgsize, data. */
    public ArrayList<HashMap> encFields = new ArrayList<>();
    public HashMap<String, HeaderField> headers = new HashMap<>();
    public String systemType = "0";
    public String trCode;
    /** Milliseconds the reply may take. */
    public long timeout = 30000L;
    /** 0 a new query, 1 the next page, 2 a detail query. */
    public byte queryType;
    /** The next keys of the previous reply, 50 bytes each. */
    public byte[] nextKeys;
    /** 0x08 signs the request with PKCS#7, 0x12 with the certificate signer. */
    public byte signFlags;
    public byte[] body;

    /** What hears the reply, and what it gets back with it. */
    public Callback callback;
    public Object tag;

    /** 11 sends the request through the socket hub as JSON. */
    public int type;
    /** The hub's function name, and its message kind ('P' price, 'N' news). */
    public String function;
    public byte kind;
    public long deadline;

    public int bodyLength() {
        return body == null ? 0 : body.length;
    }
}
