package com.meltenor.openapi.intrf;

/**
 * Hears a real-time registration made through SmartChampReal and each record pushed for it.
 */
public interface IRealDataListener {

    void onRealBeforeRequest(String realId);

    void onRealDataReceived(String realId);
}
