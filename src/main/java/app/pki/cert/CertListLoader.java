/*
 * Walks the certificate folder two levels deep, issuer folders and then the user folders under
 * each one's USER subfolder. Each signCert.der it finds is parsed into a TbsCertificate and
 * wrapped in a UserCert, paired with the signPri.key path beside it. Whether that key file exists
 * is not checked here.
 */
package app.pki.cert;

import android.content.Context;

import app.asn1.CertException;
import app.asn1.CertStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

/**
 * Reads the user's certificates from the certificate folder, NPKI/<issuer>/USER/<user>/
 * signCert.der with signPri.key beside it.
 */
public class CertListLoader {

    public static Vector<UserCert> loadUserCerts(Context context) throws CertException {
        Vector<UserCert> certs = new Vector<>();
        File[] issuers = CertStore.folder(context).listFiles();
        // listFiles gives null when the folder is missing or cannot be listed, so the result is
        // then an empty vector, not an error.
        if (issuers == null) {
            return certs;
        }
        // Sorting by path keeps the returned order the same from call to call: issuers in path
        // order, then users within each issuer.
        Arrays.sort(issuers);
        for (File issuer : issuers) {
            File[] users = new File(issuer, "USER").listFiles();
            // Plain files under the certificate folder reach this point too; their USER child
            // lists as null and is skipped.
            if (users == null) {
                continue;
            }
            Arrays.sort(users);
            for (File user : users) {
                File certFile = new File(user, "signCert.der");
                if (!certFile.isFile()) {
                    continue;
                }
                try {
                    TbsCertificate certificate = new TbsCertificate(Files.readAllBytes(certFile.toPath()));
                    certs.add(new UserCert(certificate, certFile, new File(user, "signPri.key")));
                } catch (IOException e) {
                    throw new CertException("Unreadable certificate " + certFile);
                }
            }
        }
        return certs;
    }
}
