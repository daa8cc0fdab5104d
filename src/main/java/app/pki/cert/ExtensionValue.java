package app.pki.cert;

/**
 * An extension of a certificate: its OID (dotted), whether it is critical, and the DER of its
 * value (the content of extnValue).
 */
public class ExtensionValue {

    public String oid;
    public boolean critical;
    public byte[] value;
}
