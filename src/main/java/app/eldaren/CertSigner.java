package app.eldaren;

import com.initech.inisafesign.PKCS7Manager;
import com.initech.xsafe.cert.XSafeSign;

/**
 * Signs with the user's certificate: the certificate login's signature, and the requests whose
 * flags ask for one.
 */
public class CertSigner {

    private static CertSigner instance;

    /** The certificate and key files that signed last, and the key's password. */
    public String selectedCert;
    public String selectedKey;
    public char[] password;
    public PKCS7Manager pkcs7;

    public static synchronized CertSigner getInstance() {
        if (instance == null) {
            instance = new CertSigner();
        }
        return instance;
    }

    /** PKCS#7 signed data of data, also kept in pkcs7; null without a selected certificate. */
    public byte[] sign(byte[] data) throws Exception {
        if (selectedCert == null || selectedKey == null || password == null) {
            return null;
        }
        byte[] signed = XSafeSign.sign(selectedCert, selectedKey, password, data, 0);
        if (pkcs7 == null) {
            pkcs7 = new PKCS7Manager();
        }
        pkcs7.setSignedData(signed);
        return signed;
    }
}
