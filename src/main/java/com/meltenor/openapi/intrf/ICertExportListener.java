package com.meltenor.openapi.intrf;

/** Hears the result of exportCert. Called on the main thread. */
public interface ICertExportListener {

    void onExportResult(boolean success, String message);
}
