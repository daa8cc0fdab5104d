package com.meltenor.openapi.intrf;

/** Hears a login that loginUser started. */
public interface INetLoginListener {

    void onLoginStarted();

    void onLoginResult(boolean success, String message);
}
