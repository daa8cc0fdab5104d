package app.asn1;

import android.content.Context;

import app.pki.cert.CertListLoader;
import app.pki.cert.UserCert;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The device's certificate folder, NPKI under the app's files directory, and its certificates by
 * subject DN.
 */
public class CertStore {

    public static File folder(Context context) {
        return new File(context.getFilesDir(), "NPKI");
    }

    /** The certificates of the folder, under keyOf their subject DN. */
    public static Map<String, UserCert> getCertificates(Context context) throws CertException, UnsupportedEncodingException {
        Map<String, UserCert> certificates = new HashMap<>();
        for (UserCert cert : CertListLoader.loadUserCerts(context)) {
            certificates.put(keyOf(cert.getSubjectDn(), context), cert);
        }
        return certificates;
    }

    /** A DN's key: the hex SHA-1 of its UTF-8, in lower case and without spaces around commas. */
    public static String keyOf(String dn, Context context) throws UnsupportedEncodingException {
        String normal = dn.trim().toLowerCase(Locale.ROOT).replaceAll("\\s*,\\s*", ",");
        try {
            StringBuilder key = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(normal.getBytes("UTF-8"))) {
                key.append(String.format("%02x", b & 0xFF));
            }
            return key.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
