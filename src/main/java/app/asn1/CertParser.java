package app.asn1;

import app.pki.cert.TbsCertificate;

/** Reads a certificate's DER; position is the offset of its subject name. */
public class CertParser extends TbsCertificate {

    public int position;
    private final byte[] der;

    public CertParser(byte[] der) throws CertException {
        super(der);
        this.der = der;
        position = subjectOffset;
    }

    /** The name at offset as "cn=..,ou=..,o=..,c=..". */
    public String readElement(int offset) {
        return new String(new DistinguishedName(der, offset).name);
    }
}
