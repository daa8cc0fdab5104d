package app.asn1;

/** The relay cannot be reached, or its connection cannot be closed. */
public class ConnectionException extends Exception {

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
