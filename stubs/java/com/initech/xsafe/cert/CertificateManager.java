/*
 * Stand-in for INISAFE's com.initech.xsafe.cert.CertificateManager: lists the user's signing
 * certificates in the device's certificate folder, NPKI under the app's files directory, laid out
 * as NPKI/<issuer>/USER/<user>/signCert.der (DER X.509) and signPri.key (encrypted PKCS#8).
 */
package com.initech.xsafe.cert;

import android.content.Context;

import com.initech.core.x509.x509CertificateInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertificateManager {

    private final List<File> userDirs = new ArrayList<>();

    public CertificateManager(Context context) {
        File[] issuers = new File(context.getFilesDir(), "NPKI").listFiles();
        if (issuers == null) {
            return;
        }
        Arrays.sort(issuers);
        for (File issuer : issuers) {
            File[] users = new File(issuer, "USER").listFiles();
            if (users == null) {
                continue;
            }
            Arrays.sort(users);
            for (File user : users) {
                if (new File(user, "signCert.der").isFile()) {
                    userDirs.add(user);
                }
            }
        }
    }

    /** "index=N&subject=DN" for each certificate, joined by '|'. */
    public String getUserCertList() {
        StringBuilder list = new StringBuilder();
        for (int i = 0; i < userDirs.size(); i++) {
            java.security.cert.X509Certificate certificate = viewCertificateInfo(i);
            if (certificate != null) {
                if (list.length() > 0) {
                    list.append('|');
                }
                list.append("index=").append(i).append("&subject=").append(certificate.getSubjectDN());
            }
        }
        return list.toString();
    }

    /** The certificate at the index, or null when it is missing or unreadable. */
    public java.security.cert.X509Certificate viewCertificateInfo(int index) {
        try {
            return x509CertificateInfo.loadCertificateFromFile(new File(userDirs.get(index), "signCert.der").getPath());
        } catch (Exception e) {
            return null;
        }
    }

    /** The certificate and key file paths at the index, for XSafeSign.sign. */
    public String[] getSeletedUserKey(int index) {
        File dir = userDirs.get(index);
        return new String[] {new File(dir, "signCert.der").getPath(), new File(dir, "signPri.key").getPath()};
    }
}
