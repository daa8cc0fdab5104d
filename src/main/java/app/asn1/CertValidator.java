/*
 * Checks a certificate's password, and stores a received certificate and key under the NPKI
 * folder. validate opens the encrypted private key with the password. It then signs a probe with
 * that key and verifies the signature with the certificate's public key, so a wrong password or a
 * key of another certificate fails. store writes signCert.der and signPri.key into a folder named
 * from the issuer organization and the subject DN.
 */
package app.asn1;

import android.content.Context;

import app.pki.cert.TbsCertificate;
import app.pki.cert.UserCert;

import com.initech.core.crypto.INIHandlerKeyPair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Checks a certificate's password and stores certificates in the certificate folder.
 */
public class CertValidator {

    /** True when the password opens the certificate's key and the key belongs to the certificate. */
    public static boolean validate(UserCert cert, byte[] password) {
        try {
            PrivateKey key = INIHandlerKeyPair.loadPrivateKey(cert.keyFile.getPath(), new String(password));
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Files.readAllBytes(cert.certFile.toPath())));
            // Any bytes would serve as the probe, because only the sign and verify round trip
            // matters.
            byte[] probe = cert.getSubjectDn().getBytes();
            // The algorithm follows the key: an RSA key gives "SHA256withRSA".
            Signature signer = Signature.getInstance("SHA256with" + key.getAlgorithm());
            signer.initSign(key);
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance("SHA256with" + key.getAlgorithm());
            verifier.initVerify(x509.getPublicKey());
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (Exception e) {
            // Any failure gives false: a wrong password, an unreadable file or an unsupported
            // algorithm.
            return false;
        }
    }

    /**
     * Stores the certificate (DER) and its encrypted key under NPKI/<issuer organization>/USER/
     * <subject DN>/; false when the certificate cannot be read.
     */
    public static boolean store(byte[] certificate, byte[] key, Context context) throws IOException {
        TbsCertificate parsed;
        try {
            parsed = new TbsCertificate(certificate);
        } catch (CertException e) {
            return false;
        }
        // A certificate with no issuer organization is filed under "unknown".
        String issuer = parsed.issuer.organization == null ? "unknown" : new String(parsed.issuer.organization);
        File folder = new File(new File(new File(CertStore.folder(context), issuer), "USER"),
                parsed.toDnString(parsed.subject));
        // An existing folder is reused, and its two files are overwritten.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        Files.write(new File(folder, "signCert.der").toPath(), certificate);
        Files.write(new File(folder, "signPri.key").toPath(), key);
        return true;
    }
}
