package app.codec.format;

import app.security.keystore.HandShakeConfig;

import java.security.cert.X509Certificate;

/**
 * Checks the server's certificate during the handshake. The options are a comma-separated list:
 * VALIDITY checks the validity period, SIGNATURE checks that the certificate's signature verifies
 * with its own key (a self-signed server certificate).
 */
public class CertVerifier {

    public static boolean verify(X509Certificate certificate, HandShakeConfig config, String options) {
        try {
            for (String option : options.split(",")) {
                if (option.trim().equalsIgnoreCase("VALIDITY")) {
                    certificate.checkValidity();
                } else if (option.trim().equalsIgnoreCase("SIGNATURE")) {
                    certificate.verify(certificate.getPublicKey());
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
