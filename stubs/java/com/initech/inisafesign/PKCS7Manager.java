/*
 * Stand-in for INISAFE's com.initech.inisafesign.PKCS7Manager: holds the last PKCS#7 signed
 * data and gives its SignedData without the ContentInfo wrapper.
 */
package com.initech.inisafesign;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.cms.ContentInfo;

import java.io.IOException;

public class PKCS7Manager {

    private byte[] signedData;

    public byte[] getSignedData() {
        return signedData;
    }

    public void setSignedData(byte[] signedData) {
        this.signedData = signedData;
    }

    /** The held signed data without its ContentInfo wrapper, or null when none is held. */
    public byte[] getSimpleSignatureData() throws IOException {
        return signedData == null ? null : removeContentType(signedData);
    }

    /** ContentInfo ::= SEQUENCE { contentType, [0] content }: returns the DER of content. */
    public byte[] removeContentType(byte[] contentInfo) throws IOException {
        return ContentInfo.getInstance(contentInfo).getContent().toASN1Primitive().getEncoded(ASN1Encoding.DER);
    }
}
