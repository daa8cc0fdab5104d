/*
 * Static helpers and shared state for importing a certificate from the relay: a progress dialog
 * factory, a relay client built from settings, a certificate lookup by DN and a password check.
 * EldaRenTask reads certEngine and status, which must hold a client and the value 2 before it
 * runs, and stores the received bytes in certBytes and keyBytes.
 */
package app.eldaren;

import app.asn1.CertException;
import app.asn1.CertStore;
import app.asn1.CertValidator;
import app.cache.storage.AppContextHolder;
import app.cache.storage.AppProgressDialog;
import app.cache.storage.ConfigPrefs;
import app.net.secure.SecureChannelClient;
import app.pki.cert.UserCert;

import android.content.Context;
import android.view.WindowManager;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CertHelper {
	/**
	 * Relay client used by EldaRenTask; when this is null at status 2 the task throws a
	 * NullPointerException.
	 */
	public static SecureChannelClient certEngine = null;
	/**
	 * Step of the copy procedure; EldaRenTask only requests the certificate when this equals 2,
	 * otherwise it reports that the procedure must start over.
	 */
	public static int status = 0;

	/**
	 * Overwritten on each SC201 response, possibly with null when the packet lacks CERT or KEY.
	 */
	public static byte[] certBytes;
	public static byte[] keyBytes;

	public static AppProgressDialog createProgressDialog(String message, boolean estimated, boolean cancelable){
        AppProgressDialog dialog = new AppProgressDialog(AppContextHolder.context);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setMessage(message);
        dialog.setIndeterminate(estimated);
        dialog.setCancelable(cancelable);
        return dialog;
	}

    /** A client of the certificate relay at the address of the settings "eldaren.host" and "eldaren.port". */
    public static SecureChannelClient openEngine() {
        // The defaults apply only when a setting is absent; a non-numeric port setting makes
        // Integer.parseInt throw NumberFormatException.
        return new SecureChannelClient(ConfigPrefs.getString("eldaren.host", "127.0.0.1"),
                Integer.parseInt(ConfigPrefs.getString("eldaren.port", "7300")), null);
    }

    /**
     * Returns null when one of the four caught exceptions occurs (each is only printed), otherwise
     * whatever the store's map holds for the key derived from dn.
     */
    public static UserCert lookupCertificate(Context context, String dn) {
        UserCert cert = null;
        try {
            cert = CertStore.getCertificates(context).get(CertStore.keyOf(dn, context));
        } catch (CertException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return cert;
    }

    /**
     * Checks the password against the certificate; the password bytes are blanked afterwards.
     */
    public static boolean verifyPassword(UserCert cert, String password) {
        // Any exception, including the NullPointerException from a null password, leaves valid
        // false, so failures read as a wrong password.
        boolean valid = false;
        byte[] pw = null;
        try {
            pw = password.getBytes();
            valid = CertValidator.validate(cert, pw);
        } catch (Exception e) {
        } finally {
            if (pw != null) {
                // getBytes returns a new array, so this blanks only the encoded copy; the String
                // itself is untouched.
                Arrays.fill(pw, (byte) ' ');
            }
        }
        return valid;
    }
}
