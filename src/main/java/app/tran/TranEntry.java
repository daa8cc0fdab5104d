package app.tran;

import app.data.map.Column;
import app.data.map.Field;
import app.openapi.core.data.AccountManager;

/**
 * An input block of a TR, whose account-number columns (the "account" option) must hold the
 * user's own accounts.
 */
public class TranEntry extends Field {

    /**
     * False when an account column holds a number that is not one of the user's accounts; with
     * strict, also when the user has no accounts to check against.
     */
    public boolean validate(boolean strict) {
        AccountManager accounts = AccountManager.getInstance();
        for (Column column : definition.columns) {
            if (!column.options.contains("account")) {
                continue;
            }
            for (int row = 0; row < count; row++) {
                String accountNo = valueAt(column, row);
                if (accountNo.isEmpty()) {
                    continue;
                }
                if (accounts.accounts.isEmpty()) {
                    if (strict) {
                        return false;
                    }
                    continue;
                }
                boolean own = false;
                for (AccountManager.Account account : accounts.accounts) {
                    own |= account.accountNo.equals(accountNo);
                }
                if (!own) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Account numbers written with hyphens ("123-45-67890") lose them. */
    public void normalize() {
        for (Column column : definition.columns) {
            if (column.options.contains("account")) {
                for (int row = 0; row < count; row++) {
                    String accountNo = valueAt(column, row);
                    if (accountNo.indexOf('-') >= 0) {
                        setValue(column, row, accountNo.replace("-", ""));
                    }
                }
            }
        }
    }
}
