package com.meltenor.openapi.intrf;

/** Hears the result of deleteCert. Called on the main thread. */
public interface ICertDeleteListener {

    void onDeleteResult(boolean success, String message);
}
