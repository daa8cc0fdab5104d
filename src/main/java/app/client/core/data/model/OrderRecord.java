package app.client.core.data.model;

import app.openapi.core.data.AccountManager;

/** An account as the execution notices are registered for it: its number and product code. */
public class OrderRecord {

    public final String accountNo;
    public final String productCode;

    public OrderRecord(AccountManager.Account account) {
        accountNo = account.accountNo;
        productCode = account.productCode;
    }
}
