package com.meltenor.openapi.intrf;

/** Hears the result of checkAccPwd. */
public interface IAccountPwdCheckListener {

    void onAccPwdCheckResult(boolean success, String accountNo, String message);
}
