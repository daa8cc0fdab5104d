package app.net.secure;

/** A relay packet that cannot be built or read; the message is the relay code (NL1xx, PT2xx). */
public class SecureException extends Exception {

    public SecureException(String code) {
        super(code);
    }
}
