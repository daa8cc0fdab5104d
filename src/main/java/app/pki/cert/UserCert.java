package app.pki.cert;

import java.io.File;

/**
 * One of the user's signing certificates in the certificate folder: the parsed certificate, its
 * files, and the texts that the API shows of it.
 */
public class UserCert {

    public TbsCertificate certificate;
    /** signCert.der and signPri.key of the certificate's folder. */
    public File certFile;
    public File keyFile;
    public String subjectName = "";
    public String policy = "";
    /** The issuer's organization ("yessign", "KISA", ...). */
    public String caName = "";
    public String issuerName = "";

    public UserCert(TbsCertificate certificate, File certFile, File keyFile) {
        this.certificate = certificate;
        this.certFile = certFile;
        this.keyFile = keyFile;
        byte[] organization = certificate.issuer.organization;
        caName = organization == null ? "" : new String(organization);
    }

    public String getSubjectDn() {
        return certificate.toDnString(certificate.subject);
    }
}
