package com.meltenor.openapi.intrf;

/**
 * Hears the certificate copy from a PC: the auth number that requestEldaRenNumber registers with
 * the relay, and the result of importCert. Called on the main thread.
 */
public interface IEldaRenListener {

    /** The 12-digit auth number to enter on the PC, or null with the relay's message. */
    void onEldaRenNumber(boolean success, String authNumber, String message);

    /** The imported certificate's subject DN when it was stored. */
    void onImportResult(boolean success, String certDn, String message);
}
