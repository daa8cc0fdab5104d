package asn1.der;

/**
 * A writer of ASN.1 values in some encoding rules.
 */
public abstract class TagWriter {

    /** Ends the constructed value that startConstructed opened at this depth. */
    public abstract void endConstructed(int depth);

    public abstract void writeObjectIdentifier(ObjectIdentifier oid);

    /** Writes a value that is already encoded. */
    public abstract void writeEncoded(byte[] encoded);
}
