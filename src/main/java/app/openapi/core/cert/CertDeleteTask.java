/*
 * Looks up the certificate by its DN and checks the password, then deletes each file in the
 * certificate's folder and the folder itself. The dialog's handler gets 9001 before the work and
 * 9002 after it. The outcome goes to the listener through the given handler's post, so the
 * listener runs on that handler's thread. A missing certificate or a wrong password each ends with
 * success false and its own message, and nothing is deleted.
 */
package app.openapi.core.cert;

import android.content.Context;
import android.os.Handler;

import app.asset.util.AssetUtil;
import app.cache.storage.AppProgressDialog;
import app.eldaren.CertHelper;
import app.pki.cert.UserCert;

import com.meltenor.openapi.intrf.ICertDeleteListener;

import java.io.File;

/** Removes a stored certificate, its key and its folder, after checking its password. */
public class CertDeleteTask implements Runnable {

    private final ICertDeleteListener listener;
    private final AppProgressDialog progressDialog;
    private final String certDn;
    private final Context context;
    private final String certPwd;
    private final Handler handler;

    public CertDeleteTask(ICertDeleteListener listener, AppProgressDialog progressDialog, String certDn,
            Context context, String certPwd, Handler handler) {
        this.listener = listener;
        this.progressDialog = progressDialog;
        this.certDn = certDn;
        this.context = context;
        this.certPwd = certPwd;
        this.handler = handler;
    }

    @Override
    public void run() {
        // 9002 is sent after whichever branch ran, so the dialog's handler receives both messages
        // on every outcome.
        AssetUtil.sendMessage(progressDialog.dialogHandler, 9001);
        boolean success = false;
        String message;
        UserCert cert = CertHelper.lookupCertificate(context, certDn);
        if (cert == null) {
            message = "\uacf5\ub3d9\uc778\uc99d\uc11c\ub97c \ucc3e\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.";
        } else if (!CertHelper.verifyPassword(cert, certPwd)) {
            message = "\uc778\uc99d\uc11c \ube44\ubc00\ubc88\ud638\uac00 \ud2c0\ub838\uc2b5\ub2c8\ub2e4.";
        } else {
            File folder = cert.certFile.getParentFile();
            File[] files = folder.listFiles();
            // listFiles returns null when the folder cannot be listed; the empty array skips the
            // loop, and the folder delete is still tried.
            for (File file : files == null ? new File[0] : files) {
                file.delete();
            }
            // Success rests only on the folder's delete, which fails on a folder that is not
            // empty, so any file left behind makes the result false.
            success = folder.delete();
            message = success ? "\uacf5\ub3d9\uc778\uc99d\uc11c\ub97c \uc0ad\uc81c\ud588\uc2b5\ub2c8\ub2e4."
                    : "\uacf5\ub3d9\uc778\uc99d\uc11c\ub97c \uc0ad\uc81c\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4.";
        }
        AssetUtil.sendMessage(progressDialog.dialogHandler, 9002);
        // Copied into finals so the posted Runnable can capture them.
        final boolean deleted = success;
        final String text = message;
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onDeleteResult(deleted, text);
            }
        });
    }
}
