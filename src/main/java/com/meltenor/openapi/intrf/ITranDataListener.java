package com.meltenor.openapi.intrf;

/**
 * Hears what becomes of a TR request made through SmartChampTran.
 */
public interface ITranDataListener {

    /** Before the request is sent; next is true for a next-page request. */
    void onTranBeforeRequest(String trId, boolean next);

    /** The reply has arrived, with the server's code and message. */
    void onTranDataReceived(String trId, String code, String message);

    void onTranError(String trId, String code, String message);

    void onTranTimeout(String trId);
}
