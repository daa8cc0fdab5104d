/*
 * Opens a new engine, stores it in CertHelper.certEngine and asks it to register. A CODE starting
 * with "SC" sets CertHelper.status to 2, and any other CODE sets it to 0. The listener gets the
 * success flag, RANDOMNUMBER and MESSAGE through the handler's post.
 */
package app.openapi.core.cert;

import android.os.Handler;

import app.asset.util.AssetUtil;
import app.cache.storage.AppProgressDialog;
import app.eldaren.CertHelper;
import app.net.secure.SecureChannelClient;

import com.meltenor.openapi.intrf.IEldaRenListener;

import java.util.Hashtable;

/**
 * Registers a new auth number with the certificate relay (R1). On success the copy reaches its
 * import step (CertHelper.status 2), and importCert fetches what the PC sends under the number.
 */
public class EldaRenNumberTask implements Runnable {

    private final AppProgressDialog progressDialog;
    private final IEldaRenListener listener;
    private final Handler handler;

    public EldaRenNumberTask(AppProgressDialog progressDialog, IEldaRenListener listener, Handler handler) {
        this.progressDialog = progressDialog;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        AssetUtil.sendMessage(progressDialog.dialogHandler, 9001);
        SecureChannelClient engine = CertHelper.openEngine();
        // Stored before register is called, and it stays stored whether or not the registration
        // succeeds.
        CertHelper.certEngine = engine;
        Hashtable<String, Object> result = engine.register();
        final boolean success = ((String) result.get("CODE")).startsWith("SC");
        // A failure resets status to 0 rather than leaving an earlier value in place.
        CertHelper.status = success ? 2 : 0;
        // Read in both cases and passed on as the result holds them.
        final String number = (String) result.get("RANDOMNUMBER");
        final String message = (String) result.get("MESSAGE");
        AssetUtil.sendMessage(progressDialog.dialogHandler, 9002);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onEldaRenNumber(success, number, message);
            }
        });
    }
}
