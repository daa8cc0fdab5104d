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

    /** The data map's format: 0 fixed-width, 3 one block, 4 tab-separated, 11 JSON through the socket hub. */
    public int formatType;
    /** The system type ('0' '1' 'A' 'B' 'C' 'P' 'G'); on the hub 'P' price, 'N' news. */
    public byte kind = '0';
    public long deadline;
    /** The requester's context, dropped when it is released. */
    public Object context;
    public String targetId = "";
    /** Errors are not shown to the user. */
    public boolean quiet;
    /** Rows of a reply are kept in reverse order (latest first). */
    public boolean preserve;
    /** Whether the layout marks its requests active. */
    public boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    public int bodyLength() {
        return body == null ? 0 : body.length;
    }
}
