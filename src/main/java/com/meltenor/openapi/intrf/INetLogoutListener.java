package com.meltenor.openapi.intrf;

/** Hears the end of logoutUser. */
public interface INetLogoutListener {

    void onLogoutFinished();
}
