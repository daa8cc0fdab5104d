package app.openapi.service.process;

import android.content.DialogInterface;

/** When the check's dialog closes, the entered password leaves the request. */
public class AccountPwdDismissListener implements DialogInterface.OnDismissListener {

    public final AccountPwdChecker checker;

    public AccountPwdDismissListener(AccountPwdChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        checker.tran.clearInputData();
    }
}
