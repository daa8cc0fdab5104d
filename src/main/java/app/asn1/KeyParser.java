package app.asn1;

import app.asset.util.AssetUtil;

/** Checks that bytes are a password-encrypted private key (PKCS#8 EncryptedPrivateKeyInfo). */
public class KeyParser {

    /** SEQUENCE { AlgorithmIdentifier SEQUENCE { OID, ... }, OCTET STRING }. */
    public void parse(byte[] key) throws CertException {
        try {
            int offset = AssetUtil.readSequence(key, 0).consumed;
            LengthInfo algorithm = AssetUtil.readSequence(key, offset);
            AssetUtil.readOid(key, offset + algorithm.consumed);
            AssetUtil.readOctetString(key, offset + algorithm.consumed + algorithm.length);
        } catch (CertException e) {
            throw e;
        } catch (Exception e) {
            throw new CertException("Not an encrypted private key: " + e);
        }
    }
}
