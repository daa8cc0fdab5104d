package app.handshake.exception;

/**
 * A failure of the handshake or of the message encryption. The code, "25xx", tells the step that
 * failed; it is null where the code gives none.
 */
public class CryptoException extends Exception {

    public String code;

    public CryptoException() {
        super();
    }

    public CryptoException(String message) {
        super(message);
    }

    public CryptoException(String message, String code) {
        super(message);
        this.code = code;
    }
}
