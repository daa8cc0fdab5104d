package app.openapi.core.data;

import com.meltenor.openapi.proc.SmartChampTran;

import java.util.Vector;

/**
 * The logged-in user's accounts, as the login TRs list them.
 */
public class AccountManager {

    public static class Account {
        public String accountNo = "";
        public String accountName = "";
        /** "0010" stocks, "0020" futures and options, ... */
        public String productCode = "";
    }

    public static AccountManager instance;

    public Vector<Account> accounts = new Vector<>();

    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    public Account getAccount(int index) {
        return accounts.get(index);
    }

    /** Takes the accounts of a login TR's reply (block OutRec2: ACNO, ACNT_NM, PRDT_CD), if it lists any. */
    public void load(SmartChampTran tran) {
        int count = tran.getDataCount("OutRec2");
        if (count > 0) {
            accounts.removeAllElements();
        }
        for (int row = 0; row < count; row++) {
            Account account = new Account();
            account.accountNo = tran.getDataValue("OutRec2", "ACNO", row).trim();
            account.accountName = tran.getDataValue("OutRec2", "ACNT_NM", row).trim();
            account.productCode = tran.getDataValue("OutRec2", "PRDT_CD", row).trim();
            accounts.add(account);
        }
    }
}
