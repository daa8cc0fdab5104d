package app.asn1;

/**
 * What a DER reader found at an offset: the content length, the bytes it consumed, and for some
 * types the content, its integer value or the context tag number.
 */
public class LengthInfo {

    public int length;
    public int consumed;
    public byte[] content;
    public int value;
    public int tag;
}
