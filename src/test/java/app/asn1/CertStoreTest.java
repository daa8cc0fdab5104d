/*
 * Tests certificate storage, listing, field lookup and signing, using certificates signed by an
 * RSA key made in the test. Each test issues certificates through issue, which builds an X.509
 * certificate with Bouncy Castle, encrypts a fresh user key under a password and passes both to
 * CertValidator.store. It then reads them back through a SmartChampAPI started on a Robolectric
 * activity, or signs through CertSigner. The CA key is static, so it is made once and shared by
 * every later test, and the API is released after each test.
 */
package app.asn1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.cache.storage.AppContextHolder;
import app.eldaren.CertSigner;

import com.meltenor.openapi.proc.SmartChampAPI;

import com.initech.core.crypto.INICipher;
import com.initech.core.crypto.INIHandlerKeyPair;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The certificate store as SmartChampAPI reads it (getUserCertList, getUserCertInfo) and as the
 * certificate login signs with it, over certificates that a CA made here issues.
 */
@RunWith(RobolectricTestRunner.class)
public class CertStoreTest {

    /**
     * In these tests USER_DN is issued as valid and OLD_DN as already expired; CertRelayTest
     * imports USER_DN along with issue, inDays and newKeyPair.
     */
    public static final String USER_DN = "cn=Hong()0012345,ou=personal4IB,ou=KFB,o=yessign,c=kr";
    static final String OLD_DN = "cn=Kim()0098765,ou=personal4IB,o=yessign,c=kr";
    static final String ISSUER_DN = "cn=yessignCA Class 2,o=yessign,c=kr";

    private static KeyPair ca;

    @Before
    public void setUp() throws Exception {
        // Set in every test because Robolectric gives each test a new application.
        AppContextHolder.context = RuntimeEnvironment.getApplication();
        if (ca == null) {
            ca = newKeyPair();
        }
    }

    public static KeyPair newKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // The CA and every user key are 2048-bit RSA.
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /** "cn=a,ou=b,o=c,c=d" as X.509 names it: the country first. */
    private static X500Name x500(String dn) {
        // Splitting on commas and joining in reverse order turns "cn=a,ou=b,o=c,c=d" into
        // "c=d,o=c,ou=b,cn=a". A value that holds a comma would be split apart, and no DN here has
        // one.
        String[] parts = dn.split(",");
        StringBuilder name = new StringBuilder();
        for (int i = parts.length - 1; i >= 0; i--) {
            name.append(name.length() == 0 ? "" : ",").append(parts[i]);
        }
        return new X500Name(name.toString());
    }

    /**
     * Makes a user certificate issued by the test CA, with the personal policy, valid until
     * notAfter, and stores it with its key encrypted under password as an import stores it.
     */
    public static byte[] issue(String dn, Date notAfter, long serial, String password, KeyPair issuer) throws Exception {
        KeyPair user = newKeyPair();
        // The certificate is valid from 365 days before notAfter until notAfter, so inDays(-10)
        // makes one that expired ten days ago. Its issuer name is always ISSUER_DN, whichever key
        // pair signs it.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(x500(ISSUER_DN),
                BigInteger.valueOf(serial), new Date(notAfter.getTime() - 365L * 86400000), notAfter, x500(dn),
                user.getPublic());
        // A non-critical policies extension with a single policy OID, which getUserCertInfo gives
        // back as policynum.
        builder.addExtension(Extension.certificatePolicies, false,
                new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.410.200005.1.1.1"))));
        X509CertificateHolder holder = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuer.getPrivate()));
        // The user's key is stored, not the issuer's, encrypted under password; checkCertStatus
        // and deleteCert later need that same password.
        byte[] key = INIHandlerKeyPair.getEncryptedPrivateKey(user.getPrivate(), password);
        assertTrue(CertValidator.store(holder.getEncoded(), key, RuntimeEnvironment.getApplication()));
        return holder.getEncoded();
    }

    public static Date inDays(int days) {
        // The long literal makes the product long: 300 days is 25,920,000,000 ms, which an int
        // product would overflow. Negative days give a past date.
        return new Date(System.currentTimeMillis() + days * 86400000L);
    }

    @After
    public void release() {
        SmartChampAPI.releaseOpenAPI();
    }

    /** The API as a host app starts it (no connection needed for the certificate calls). */
    private static SmartChampAPI api() {
        // Releasing first means each call starts a new instance bound to a new activity.
        SmartChampAPI.releaseOpenAPI();
        SmartChampAPI.initOpenAPI(Robolectric.buildActivity(Activity.class).setup().get());
        return SmartChampAPI.getInstance();
    }

    @Test
    public void theListGivesEachStoredCertificateByItsDn() throws Exception {
        issue(USER_DN, inDays(300), 1001, "secret1!", ca);
        // The expired certificate is listed too, so the list is not filtered by validity.
        issue(OLD_DN, inDays(-10), 1002, "secret2!", ca);

        List<String> dns = api().getUserCertList();
        assertEquals(dns.toString(), 2, dns.size());
        assertTrue(dns.toString(), dns.contains(USER_DN));
        assertTrue(dns.contains(OLD_DN));
    }

    @Test
    public void getUserCertInfoGivesEachFieldAndEmptyForAnUnknownOne() throws Exception {
        issue(USER_DN, inDays(300), 1001, "secret1!", ca);
        // 0x1F2E3D is 2043453, which serialnum gives back as that decimal string.
        issue(OLD_DN, inDays(-10), 0x1F2E3DL, "secret2!", ca);
        SmartChampAPI api = api();

        // subjectname gives only the cn value, while issuername and issuerdn both give the full
        // issuer DN in its cn-first form.
        assertEquals("Hong()0012345", api.getUserCertInfo(USER_DN, "subjectname"));
        assertEquals("\ubc94\uc6a9(\uac1c\uc778)", api.getUserCertInfo(USER_DN, "policy"));
        assertEquals("1.2.410.200005.1.1.1", api.getUserCertInfo(USER_DN, "policynum"));
        assertEquals(ISSUER_DN, api.getUserCertInfo(USER_DN, "issuername"));
        assertEquals(ISSUER_DN, api.getUserCertInfo(USER_DN, "issuerdn"));
        // expired is "0" for this valid certificate and "1" for OLD_DN; expiredtime is notAfter
        // formatted as yyyy.MM.dd in the default time zone.
        assertEquals("0", api.getUserCertInfo(USER_DN, "expired"));
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(inDays(300)), api.getUserCertInfo(USER_DN, "expiredtime"));
        assertEquals("1001", api.getUserCertInfo(USER_DN, "serialnum"));
        assertEquals("1", api.getUserCertInfo(OLD_DN, "expired"));
        assertEquals("" + 0x1F2E3D, api.getUserCertInfo(OLD_DN, "serialnum"));
        // An unknown field name and an unknown DN both give an empty string.
        assertEquals("", api.getUserCertInfo(USER_DN, "nosuchfield"));
        assertEquals("", api.getUserCertInfo("cn=Nobody,o=yessign,c=kr", "subjectname"));
    }

    @Test
    public void signsWithTheRightPasswordAndGivesTheStatusOfAWrongOne() throws Exception {
        byte[] der = issue(USER_DN, inDays(300), 1001, "secret1!", ca);

        // As asserted, a wrong password gives 0, an unknown DN 1, an empty DN 2 and the right
        // password 3. The right password is checked last, just before sign, which takes only the
        // data.
        assertEquals(0, CertSigner.checkCertStatus(USER_DN, "wrong"));
        assertEquals(1, CertSigner.checkCertStatus("cn=Nobody,o=yessign,c=kr", "secret1!"));
        assertEquals(2, CertSigner.checkCertStatus("", "secret1!"));
        assertEquals(3, CertSigner.checkCertStatus(USER_DN, "secret1!"));

        byte[] data = "order 005930 10".getBytes();
        // The signature is attached: the signed content is the data itself, and the signer must
        // verify against the issued certificate under the INICipher provider.
        CMSSignedData signed = new CMSSignedData(CertSigner.getInstance().sign(data));
        assertEquals(new String(data), new String((byte[]) signed.getSignedContent().getContent()));
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(INICipher.PROVIDER)
                .build(new X509CertificateHolder(der))));
        // After sign, the PKCS#7 object held by CertSigner still holds its signed data.
        assertNotNull(CertSigner.getInstance().pkcs7.getSignedData());
    }
}
