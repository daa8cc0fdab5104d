package app.client.core.config.login;

import android.text.TextUtils;

/**
 * Who logs in and how (the API's login data), and what the login TRs tell of the user.
 */
public class LoginUser {

    public String id = "";
    public String cif = "";
    public String password = "";
    public String pwdChangeDate = "";
    public String pwdChangeTime = "";
    public String token = "";
    /** The DN of the user's signing certificate. */
    public String certDn = "";
    /** The certificate's password. */
    public String signKeyPwd = "";
    public String userName = "";
    public String phone = "";
    public String userInfo = "";
    /** Six Y/N flags of overseas real-time quotes (NYS, AMX, NAS, HKS, SHS, SZS). */
    public String useYN = "";
    /** The encrypted identity numbers and the overseas trading consent from the login TRs. */
    public String pwdEnc1 = "";
    public String pwdEnc2 = "";
    public String forceAuth = "";
    public String accountNo = "";
    public String accountPwd = "";
    /** 1 again with the stored session, 2 with id and password, 3 with a certificate. */
    public int loginType = -1;
    /** With a certificate: 0 with id and password too, 1 with the DN alone; -1 without. */
    public int certType = -1;

    public boolean isCertLogin() {
        return loginType == 3;
    }

    /** A certificate password is at hand, so the login signs and may trade. */
    public boolean isAvailable() {
        return !TextUtils.isEmpty(signKeyPwd);
    }
}
