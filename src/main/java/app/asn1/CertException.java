package app.asn1;

/**
 * A certificate, key or DER structure that cannot be read or used. The numeric form carries the
 * library's error code (-35xx).
 */
public class CertException extends Exception {

    public int code;

    public CertException(String message) {
        super(message);
    }

    public CertException(int code) {
        super("certificate error " + code);
        this.code = code;
    }
}
