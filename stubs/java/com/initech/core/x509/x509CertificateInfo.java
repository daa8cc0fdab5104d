/*
 * Stand-in for INISAFE's com.initech.core.x509.x509CertificateInfo: reads a DER or PEM X.509
 * certificate file with the JDK.
 */
package com.initech.core.x509;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class x509CertificateInfo {

    public static X509Certificate loadCertificateFromFile(String path) throws IOException, CertificateException {
        try (InputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
