package app.eldaren;

import app.asn1.CertValidator;
import app.cache.storage.AppContextHolder;
import app.pki.cert.UserCert;

import com.initech.inisafesign.PKCS7Manager;
import com.initech.xsafe.cert.CertificateManager;
import com.initech.xsafe.cert.XSafeSign;

import java.util.ArrayList;

/**
 * Signs with the user's certificate: the certificate login's signature, and the requests whose
 * flags ask for one. A certificate whose status checks out with its password (checkCertStatus)
 * is selected for the requests.
 */
public class CertSigner {

    private static CertSigner instance;

    /** The certificate list of the certificate store, read once: [index, subject DN] each. */
    public boolean certListLoaded;
    public ArrayList<ArrayList<String>> certList = new ArrayList<>();
    public CertificateManager certManager;
    public String lastError = "";
    /** The certificate and key files that sign, and the key's password. */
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

    public static char[] toPasswordChars(String password) {
        return password == null ? new char[0] : password.toCharArray();
    }

    /**
     * The state of the user's certificate: 2 the user has registered none (no DN), 1 none with
     * the DN is stored, 4 its key file is missing, 0 the password does not open its key, 3 all is
     * well (the certificate is then selected for signing requests).
     */
    public static int checkCertStatus(String dn, String password) {
        if (dn == null || dn.isEmpty()) {
            return 2;
        }
        UserCert cert = CertHelper.lookupCertificate(AppContextHolder.context, dn);
        if (cert == null) {
            return 1;
        }
        if (!cert.keyFile.isFile()) {
            return 4;
        }
        if (!CertValidator.validate(cert, password == null ? new byte[0] : password.getBytes())) {
            return 0;
        }
        CertSigner signer = getInstance();
        signer.selectedCert = cert.certFile.getPath();
        signer.selectedKey = cert.keyFile.getPath();
        signer.password = toPasswordChars(password);
        return 3;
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
