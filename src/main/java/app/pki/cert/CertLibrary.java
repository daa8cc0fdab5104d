package app.pki.cert;

import android.content.Context;

import app.asn1.CertStore;

/**
 * The certificate library of the API: init makes the certificate folder ready.
 */
public class CertLibrary {

    /** init's result when the certificate folder cannot be made. */
    public static final int NO_FOLDER = -3700;

    public static CertLibrary instance;

    public final Context context;

    private CertLibrary(Context context) {
        this.context = context;
    }

    /** 0 when the folder is ready, NO_FOLDER when it cannot be made. */
    public static int init(Context context) {
        instance = new CertLibrary(context);
        return CertStore.folder(context).isDirectory() || CertStore.folder(context).mkdirs() ? 0 : NO_FOLDER;
    }
}
