/*
 * Looks up the certificate by its DN and checks its password, then reads the certificate and key
 * files whole and hands them with the auth number to the engine's exchangeKey. A result CODE
 * starting with "SC" counts as success, and the result's MESSAGE becomes the text in either case.
 * The dialog's handler gets 9001 before the work and 9002 after it, and the listener is called
 * through the given handler's post.
 */
package app.openapi.core.cert;

import android.content.Context;
import android.os.Handler;

import app.asset.util.AssetUtil;
import app.cache.storage.AppProgressDialog;
import app.eldaren.CertHelper;
import app.pki.cert.UserCert;

import com.meltenor.openapi.intrf.ICertExportListener;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Hashtable;

/**
 * Sends a stored certificate and its key to the certificate relay (S1) under the auth number
 * that the PC shows, after checking the certificate's password.
 */
public class CertExportTask implements Runnable {

    private final ICertExportListener listener;
    private final AppProgressDialog progressDialog;
    private final Context context;
    private final String certDn;
    private final String certPwd;
    private final String authNumber;
    private final Handler handler;

    public CertExportTask(ICertExportListener listener, AppProgressDialog progressDialog, Context context,
            String certDn, String certPwd, String authNumber, Handler handler) {
        this.listener = listener;
        this.progressDialog = progressDialog;
        this.context = context;
        this.certDn = certDn;
        this.certPwd = certPwd;
        this.authNumber = authNumber;
        this.handler = handler;
    }

    @Override
    public void run() {
        AssetUtil.sendMessage(progressDialog.dialogHandler, 9001);
        boolean success = false;
        String message;
        UserCert cert = CertHelper.lookupCertificate(context, certDn);
        if (cert == null) {
            message = "\uacf5\ub3d9\uc778\uc99d\uc11c\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
        } else if (!CertHelper.verifyPassword(cert, certPwd)) {
            message = "\uc778\uc99d\uc11c \ube44\ubc00\ubc88\ud638\uac00 \ud2c0\ub838\uc2b5\ub2c8\ub2e4.";
        } else {
            try {
                // Both files are read in full before the exchange. A read failure skips the
                // exchange, its IOException message becomes the text, and success stays false.
                Hashtable<String, Object> result = CertHelper.openEngine().exchangeKey(
                        Files.readAllBytes(cert.certFile.toPath()), Files.readAllBytes(cert.keyFile.toPath()), authNumber);
                success = ((String) result.get("CODE")).startsWith("SC");
                message = (String) result.get("MESSAGE");
            } catch (IOException e) {
                message = e.getMessage();
            }
        }
        AssetUtil.sendMessage(progressDialog.dialogHandler, 9002);
        // Finals for the posted Runnable. onExportResult runs on the handler's thread after 9002
        // has been sent.
        final boolean exported = success;
        final String text = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExportResult(exported, text);
            }
        });
    }
}
