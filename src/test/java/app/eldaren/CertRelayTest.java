/*
 * Runs certificate export, import and deletion through SmartChampAPI against a RelayServer on a
 * local port. The test class is itself the listener for the number, import, export and delete
 * calls. Each callback appends {kind, success, text} to heard, and run makes one call and waits
 * for a new entry. setUp points the API at the relay by writing the relay's port into the
 * library's shared preferences before starting the API; tearDown releases the API and closes the
 * relay. Certificates come from CertStoreTest.issue, each signed by a freshly made key pair.
 */
package app.eldaren;

import static app.asn1.CertStoreTest.USER_DN;
import static app.asn1.CertStoreTest.inDays;
import static app.asn1.CertStoreTest.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import app.asn1.CertStore;
import app.asn1.CertStoreTest;
import app.cache.storage.ConfigPrefs;
import app.pki.cert.CertListLoader;

import com.meltenor.openapi.intrf.ICertDeleteListener;
import com.meltenor.openapi.intrf.ICertExportListener;
import com.meltenor.openapi.intrf.IEldaRenListener;
import com.meltenor.openapi.proc.SmartChampAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.relay.RelayServer;
import testing.BrokerSession;

/**
 * Certificate copy through the stand-in relay, as a host app asks SmartChampAPI for it: number,
 * export, import and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class CertRelayTest implements IEldaRenListener, ICertExportListener, ICertDeleteListener {

    private RelayServer relay;
    private Context context;
    private SmartChampAPI api;
    /** What the listeners heard: {kind, success, text}. */
    private final List<Object[]> heard = new ArrayList<>();

    /**
     * For a number entry, the text is the number itself, which exportCert then uses.
     */
    public void onEldaRenNumber(boolean success, String authNumber, String message) {
        heard.add(new Object[] {"number", success, authNumber});
    }

    /**
     * On success the text is the imported DN; on failure it is the listener's message.
     */
    public void onImportResult(boolean success, String certDn, String message) {
        heard.add(new Object[] {"import", success, success ? certDn : message});
    }

    public void onExportResult(boolean success, String message) {
        heard.add(new Object[] {"export", success, message});
    }

    public void onDeleteResult(boolean success, String message) {
        heard.add(new Object[] {"delete", success, message});
    }

    @Before
    public void setUp() throws Exception {
        relay = new RelayServer();
        context = Robolectric.buildActivity(Activity.class).setup().get();
        // commit writes the port synchronously, before initOpenAPI reads the preferences.
        context.getSharedPreferences("openapi_config", Context.MODE_PRIVATE).edit()
                .putString("eldaren.port", String.valueOf(relay.port())).commit();
        // Clearing the cached preferences makes the library read the port written above rather
        // than a value kept from an earlier test.
        ConfigPrefs.prefs = null;
        SmartChampAPI.initOpenAPI((Activity) context);
        api = SmartChampAPI.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        SmartChampAPI.releaseOpenAPI();
        relay.close();
    }

    /** Makes a call of the API and waits for what its listener hears. */
    private Object[] run(Runnable call) throws InterruptedException {
        // The size is taken before the call, so the entry returned is the first one heard after
        // it, even when the listener answers on the calling thread.
        int before = heard.size();
        call.run();
        BrokerSession.waitFor(() -> heard.size() > before);
        return heard.get(before);
    }

    private String requestNumber() throws InterruptedException {
        Object[] number = run(() -> api.requestEldaRenNumber(this));
        // A failed number request fails the test here rather than in the caller.
        assertEquals(true, number[1]);
        return (String) number[2];
    }

    private Object[] importCert() throws InterruptedException {
        return run(() -> api.importCert(this));
    }

    private Object[] exportCert(String number) throws InterruptedException {
        return run(() -> api.exportCert(USER_DN, "secret1!", number, this));
    }

    private Object[] deleteCert(String password) throws InterruptedException {
        return run(() -> api.deleteCert(USER_DN, password, this));
    }

    /**
     * listFiles gives null for a plain file or a missing path, which counts as no children; each
     * directory is deleted after its contents.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            deleteAll(child);
        }
        file.delete();
    }

    @Test
    public void anExportedCertificateIsImportedIntoAnotherStoreAndSigns() throws Exception {
        issue(USER_DN, inDays(300), 1001, "secret1!", CertStoreTest.newKeyPair());
        String number = requestNumber();
        // The relay hands out twelve-digit numbers.
        assertTrue(number.matches("[0-9]{12}"));

        assertEquals(true, exportCert(number)[1]);
        // Wiping the store folder ensures the later import comes from the relay and not from the
        // local copy.
        deleteAll(CertStore.folder(context));
        assertNull(CertHelper.lookupCertificate(context, USER_DN));

        Object[] imported = importCert();
        assertEquals(true, imported[1]);
        assertEquals(USER_DN, imported[2]);
        assertEquals(USER_DN, CertListLoader.loadUserCerts(context).get(0).getSubjectDn());
        // 3 is the status checkCertStatus gives for the right password, so the imported key still
        // opens under secret1!.
        assertEquals(3, CertSigner.checkCertStatus(USER_DN, "secret1!"));
        assertNotNull(CertSigner.getInstance().sign("data".getBytes()));

        // A number that has already been imported from is refused a second time.
        assertEquals("a used number is refused", false, importCert()[1]);
    }

    @Test
    public void aCertificateWhoseNameHasNoOrganizationIsImportedUnderItsName() throws Exception {
        // This DN has no o= part, and the import still reports it unchanged.
        String dn = "cn=Lee()0054321,ou=personal4IB,c=kr";
        issue(dn, inDays(300), 1002, "secret1!", CertStoreTest.newKeyPair());
        String number = requestNumber();
        assertEquals(true, run(() -> api.exportCert(dn, "secret1!", number, this))[1]);

        Object[] imported = importCert();
        assertEquals(true, imported[1]);
        assertEquals(dn, imported[2]);
    }

    @Test
    public void anImportUnderANumberThatNothingWasSentToReportsTheRefusal() throws Exception {
        issue(USER_DN, inDays(300), 1001, "secret1!", CertStoreTest.newKeyPair());
        requestNumber();
        // Exporting under a number that was never handed out fails, so nothing waits at the relay
        // under the requested number.
        assertEquals(false, exportCert("000000000000")[1]);

        Object[] imported = importCert();
        assertEquals(false, imported[1]);
        // The import then fails with the library's fixed failure message.
        assertEquals("\uc778\uc99d\uc11c \uac00\uc838\uc624\uae30\ub97c \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4. \uc7ac \uc2dc\ub3c4\ud574 \uc8fc\uc2dc\uae30 \ubc14\ub78d\ub2c8\ub2e4.", imported[2]);
    }

    @Test
    public void aDeleteNeedsTheCertificatesPassword() throws Exception {
        issue(USER_DN, inDays(300), 1001, "secret1!", CertStoreTest.newKeyPair());

        // A wrong password fails the delete and leaves the certificate in place.
        assertEquals(false, deleteCert("wrong")[1]);
        assertNotNull(CertHelper.lookupCertificate(context, USER_DN));

        // With the right password the delete succeeds and the store ends up empty.
        assertEquals(true, deleteCert("secret1!")[1]);
        assertTrue(CertListLoader.loadUserCerts(context).isEmpty());
    }
}
