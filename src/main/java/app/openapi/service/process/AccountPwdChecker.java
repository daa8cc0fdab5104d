/*
 * Creates an OBC1105Q transaction with itself as the listener, so the transaction's callbacks land
 * here. Any data reply counts as a correct password, an error passes the server's message on, and
 * a timeout gives a fixed message. Each path first closes the progress dialog and then tells the
 * listener, with accountNo as it stands at that moment.
 */
package app.openapi.service.process;

import android.app.ProgressDialog;
import android.content.Context;

import com.meltenor.openapi.intrf.IAccountPwdCheckListener;
import com.meltenor.openapi.intrf.ITranDataListener;
import com.meltenor.openapi.proc.SmartChampTran;

/**
 * Checks an account's password with the server (TR OBC1105Q, block InRec1: ACNO, AC_PWD) and
 * tells the listener; a wrong password comes back as the server's error.
 */
public class AccountPwdChecker implements ITranDataListener {

    public final Context context;
    public IAccountPwdCheckListener listener;
    public ProgressDialog progressDialog;
    /**
     * Echoed in every result as it stands when the reply arrives; it starts as "".
     */
    public String accountNo = "";
    public SmartChampTran tran;

    public AccountPwdChecker(Context context) {
        this.context = context;
        tran = new SmartChampTran(context);
        tran.initInstance("OBC1105Q", this);
    }

    public void dismissProgress() {
        // Only a dialog that is showing is dismissed, so a null or already closed dialog is
        // skipped.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public void notifyResult(boolean success, String accountNo, String message) {
        // With no listener set, the result is dropped.
        if (listener != null) {
            listener.onAccPwdCheckResult(success, accountNo, message);
        }
    }

    @Override
    public void onTranBeforeRequest(String trId, boolean next) {
    }

    @Override
    public void onTranDataReceived(String trId, String code, String message) {
        dismissProgress();
        notifyResult(true, accountNo, "");
    }

    @Override
    public void onTranError(String trId, String code, String message) {
        dismissProgress();
        notifyResult(false, accountNo, message);
    }

    @Override
    public void onTranTimeout(String trId) {
        dismissProgress();
        notifyResult(false, accountNo, "\uc694\uccad\uc2dc\uac04 \ud0c0\uc784\uc544\uc6c3");
    }
}
