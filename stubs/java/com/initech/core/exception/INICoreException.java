/*
 * Stand-in for INISAFE's com.initech.core.exception.INICoreException: a failure of the crypto
 * replacement, with an error code.
 */
package com.initech.core.exception;

public class INICoreException extends RuntimeException {

    private final String errorCode;

    public INICoreException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
