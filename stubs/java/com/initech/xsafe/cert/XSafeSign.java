/*
 * Stand-in for INISAFE's com.initech.xsafe.cert.XSafeSign: PKCS#7 signed data (ContentInfo, the
 * content included) with the user's certificate and password-encrypted key, made by
 * BouncyCastle.
 */
package com.initech.xsafe.cert;

import com.initech.core.crypto.INICipher;
import com.initech.core.crypto.INIHandlerKeyPair;
import com.initech.core.exception.INICoreException;
import com.initech.core.x509.x509CertificateInfo;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;

/**
 * Signs data as CMS signed data with the content attached, from a certificate file and an
 * encrypted key file; the static format and hash settings apply to every later sign call, and
 * "SHA-256" with an RSA key becomes "SHA256withRSA".
 */
public class XSafeSign {

    private static Integer signatureVersion;
    private static String signatureHashAlg;

    /** The signature format; this replacement writes format 0, and null also means 0. */
    public static void setSignatureVersion(Integer version) {
        signatureVersion = version;
    }

    /** "SHA-256" and the like; null means SHA-256. */
    public static void setSignatureHashAlg(String hashAlg) {
        signatureHashAlg = hashAlg;
    }

    public static byte[] sign(String certPath, String keyPath, char[] password, byte[] data, int option) throws IOException {
        if (signatureVersion != null && signatureVersion != 0) {
            throw new INICoreException("3001", "signature version " + signatureVersion + " is not supported", null);
        }
        X509Certificate certificate;
        try {
            certificate = x509CertificateInfo.loadCertificateFromFile(certPath);
        } catch (java.security.cert.CertificateException e) {
            throw new INICoreException("3002", "certificate unreadable", e);
        }
        PrivateKey key = INIHandlerKeyPair.loadPrivateKey(keyPath, new String(password));
        String hash = signatureHashAlg == null ? "SHA256" : signatureHashAlg.replace("-", "");
        try {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().setProvider(INICipher.PROVIDER).build())
                    .build(new JcaContentSignerBuilder(hash + "with" + key.getAlgorithm()).setProvider(INICipher.PROVIDER).build(key), certificate));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
        } catch (Exception e) {
            throw new INICoreException("3003", "signing failed", e);
        }
    }
}
