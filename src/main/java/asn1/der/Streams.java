package asn1.der;

import java.io.ByteArrayOutputStream;

/**
 * Streams of the encoders.
 */
public class Streams {

    /** A byte output whose buffer can be read without a copy. */
    public static class ByteOutput extends ByteArrayOutputStream {
        public byte[] getBuffer() {
            return buf;
        }
    }
}
