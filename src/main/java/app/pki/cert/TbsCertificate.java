/*
 * Walks a certificate's DER by hand with a running offset. Each AssetUtil reader reports the
 * header bytes it consumed and the content length, so the code steps into an element by adding
 * consumed, or over it by adding consumed plus length. The constructor does the whole parse at
 * once and fills the public fields, jumping over the parts it does not keep with skip. Any failure
 * other than CertException, such as an index past the array, is rewrapped as CertException.
 */
package app.pki.cert;

import app.asn1.CertException;
import app.asn1.DistinguishedName;
import app.asn1.LengthInfo;
import app.asn1.MessageRegistry;
import app.asset.util.AssetUtil;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * The to-be-signed part of a DER X.509 certificate, read with AssetUtil's DER readers: serial
 * number, issuer, validity, subject and extensions.
 */
public class TbsCertificate {

    /** The extensions that the library reads. */
    public static class Extensions {
        /** certificatePolicies (2.5.29.32). */
        public ExtensionValue policies;
    }

    /**
     * Stays 1 when the optional [0] version tag is absent. The encoded integer is zero-based, so
     * an encoded 2 gives version 3.
     */
    public int version = 1;
    public BigInteger serialNumber;
    public DistinguishedName issuer;
    public DistinguishedName subject;
    /** The offset of the subject name in the DER. */
    public int subjectOffset;
    public Calendar notBefore;
    public Calendar notAfter;
    public Extensions extensions = new Extensions();

    /** Reads the certificate's DER (the whole Certificate SEQUENCE). */
    public TbsCertificate(byte[] der) throws CertException {
        try {
            // Only the header of the outer Certificate SEQUENCE is consumed, so offset lands on
            // the inner TBSCertificate.
            int offset = AssetUtil.readSequence(der, 0).consumed;
            LengthInfo tbs = AssetUtil.readSequence(der, offset);
            offset += tbs.consumed;
            // end is where TBSCertificate's content stops; the signature fields after it are never
            // read.
            int end = offset + tbs.length;
            // 0xA0 is the context tag [0] that wraps the explicit version.
            if ((der[offset] & 0xFF) == 0xA0) {
                LengthInfo explicit = AssetUtil.readContextTag(der, offset);
                version = AssetUtil.readInteger(der, offset + explicit.consumed).value + 1;
                offset += explicit.consumed + explicit.length;
            }
            LengthInfo serial = AssetUtil.readInteger(der, offset);
            serialNumber = new BigInteger(serial.content);
            offset += serial.consumed;
            offset = skip(der, offset); // signature algorithm
            issuer = new DistinguishedName(der, offset);
            offset += issuer.length;
            LengthInfo validity = AssetUtil.readSequence(der, offset);
            // time points at notBefore inside Validity, and skipping that element lands on
            // notAfter. The offset then jumps past the whole Validity.
            int time = offset + validity.consumed;
            notBefore = readTime(der, time);
            notAfter = readTime(der, skip(der, time));
            offset += validity.consumed + validity.length;
            subjectOffset = offset;
            subject = new DistinguishedName(der, offset);
            offset += subject.length;
            offset = skip(der, offset); // subject public key
            // Optional context-tagged elements may follow the public key. Only tag 3 is read for
            // extensions; any other is stepped over by its length.
            while (offset < end) {
                LengthInfo tag = AssetUtil.readContextTag(der, offset);
                if (tag.tag == 3) {
                    readExtensions(der, offset + tag.consumed);
                }
                offset += tag.consumed + tag.length;
            }
        } catch (CertException e) {
            throw e;
        } catch (Exception e) {
            throw new CertException("Invalid certificate: " + e);
        }
    }

    /**
     * offset is the content of the [3] wrapper, which holds the Extensions SEQUENCE.
     */
    private void readExtensions(byte[] der, int offset) throws CertException {
        LengthInfo all = AssetUtil.readSequence(der, offset);
        int position = offset + all.consumed;
        int end = position + all.length;
        while (position < end) {
            LengthInfo extension = AssetUtil.readSequence(der, position);
            int field = position + extension.consumed;
            ExtensionValue value = new ExtensionValue();
            LengthInfo oid = AssetUtil.readOid(der, field);
            value.oid = MessageRegistry.toDotted(oid.content);
            field += oid.consumed;
            // 0x01 is the BOOLEAN tag of the optional critical flag. Its one content byte sits two
            // bytes on, after the tag and a length of 1. When the flag is absent, critical stays
            // false.
            if (der[field] == 0x01) {
                value.critical = der[field + 2] != 0;
                field += AssetUtil.readBoolean(der, field).consumed;
            }
            value.value = AssetUtil.readOctetString(der, field).content;
            // Only certificatePolicies is kept; other extensions are read and dropped, and a
            // repeated policies extension replaces the earlier one.
            if (value.oid.equals("2.5.29.32")) {
                extensions.policies = value;
            }
            position += extension.consumed + extension.length;
        }
    }

    /** The offset after the DER element at offset. */
    private static int skip(byte[] der, int offset) {
        // Assumes a one-byte tag, so the length starts right after it. An element with a one-byte
        // length and 5 content bytes gives offset + 7.
        LengthInfo length = AssetUtil.readLength(der, offset + 1);
        return offset + 1 + length.consumed + length.length;
    }

    /** UTCTime (YYMMDDhhmmssZ) or GeneralizedTime (YYYYMMDDhhmmssZ), in UTC. */
    private static Calendar readTime(byte[] der, int offset) {
        LengthInfo length = AssetUtil.readLength(der, offset + 1);
        String text = new String(der, offset + 1 + length.consumed, length.length);
        // 0x17 is the UTCTime tag. A two-digit year of 50 or more becomes 19xx and anything lower
        // 20xx, so "49..." gives 2049 and "50..." gives 1950.
        if (der[offset] == 0x17) {
            int year = Integer.parseInt(text.substring(0, 2));
            text = (year >= 50 ? "19" : "20") + text;
        }
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear drops the current time, milliseconds included, so only the parsed fields remain.
        calendar.clear();
        // Calendar months are zero-based, hence the minus 1. Only the first 14 digits are read, so
        // anything after the seconds is ignored.
        calendar.set(Integer.parseInt(text.substring(0, 4)), Integer.parseInt(text.substring(4, 6)) - 1,
                Integer.parseInt(text.substring(6, 8)), Integer.parseInt(text.substring(8, 10)),
                Integer.parseInt(text.substring(10, 12)), Integer.parseInt(text.substring(12, 14)));
        return calendar;
    }

    public Calendar getNotAfter() {
        return notAfter;
    }

    /** The dotted OID of the certificate's first policy. */
    public String getPolicyOid() throws CertException {
        // A certificate without the policies extension fails here rather than returning null.
        if (extensions.policies == null) {
            throw new CertException("no certificate policies");
        }
        return MessageRegistry.firstPolicy(extensions.policies.value);
    }

    /** The name as "cn=..,ou=..,o=..,c=..". */
    public String toDnString(DistinguishedName name) {
        return new String(name.name);
    }
}
