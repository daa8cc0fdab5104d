package app.openapi.core.data;

import java.util.Vector;

/**
 * The logged-in user's accounts.
 */
public class AccountManager {

    public static class Account {
        public String accountNo = "";
        public String accountName = "";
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
}
