package app.eldaren.result;

import com.meltenor.openapi.intrf.IEldaRenListener;

/** What EldaRenTask hands to the API's handler (message 85) for its listener. */
public class ImportResult {

    public final String kind;
    public final IEldaRenListener listener;
    /** The subject DN of the stored certificate. */
    public String certData;
    public boolean success;
    public String message;

    public ImportResult(String kind, IEldaRenListener listener) {
        this.kind = kind;
        this.listener = listener;
    }
}
