package asn1.der;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * The state of a DER encoder: the constructed values still open (stack), with their content in
 * order, and the output that finished top-level values go to.
 */
public class EncodingStack {

    public Stack<Frame> stack = new Stack<>();
    public Frame root;
    /** Where bytes go while no constructed value is open: straight to the output. */
    public Segment rootSegment = new Segment();
    public OutputStream output = new Streams.ByteOutput();

    /** A place that bytes are written to. */
    public class Segment {
        public boolean isRaw() {
            return true;
        }

        public void write(int b) {
            try {
                output.write(b);
            } catch (IOException e) {
                throw new EncodingException(e);
            }
        }

        public void write(byte[] bytes, int offset, int length) {
            try {
                output.write(bytes, offset, length);
            } catch (IOException e) {
                throw new EncodingException(e);
            }
        }
    }

    /** An open constructed value: its tag, and its content, bytes and nested values in order. */
    public class Frame extends Segment {
        public final int tag;
        public final boolean indefinite;
        public final Vector<Object> children = new Vector<>();
        private int contentLength = -1;

        public Frame(int tag, boolean indefinite) {
            this.tag = tag;
            this.indefinite = indefinite;
        }

        @Override
        public boolean isRaw() {
            return false;
        }

        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) {
            if (!children.isEmpty() && children.lastElement() instanceof ByteArrayOutputStream) {
                ((ByteArrayOutputStream) children.lastElement()).write(bytes, offset, length);
            } else {
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                part.write(bytes, offset, length);
                children.addElement(part);
            }
        }

        /** Fixes the content's length once nothing more is added. */
        public void finish() {
            contentLength = 0;
            for (Object child : children) {
                contentLength += child instanceof Frame ? ((Frame) child).encodedLength()
                        : ((ByteArrayOutputStream) child).size();
            }
        }

        int encodedLength() {
            if (contentLength < 0) {
                finish();
            }
            return 1 + lengthOfLength(contentLength) + contentLength;
        }

        public void writeTo(OutputStream out) throws IOException {
            if (contentLength < 0) {
                finish();
            }
            out.write(tag);
            if (contentLength < 128) {
                out.write(contentLength);
            } else {
                int bytes = lengthOfLength(contentLength) - 1;
                out.write(0x80 | bytes);
                for (int i = bytes - 1; i >= 0; i--) {
                    out.write(contentLength >>> (8 * i));
                }
            }
            for (Object child : children) {
                if (child instanceof Frame) {
                    ((Frame) child).writeTo(out);
                } else {
                    ((ByteArrayOutputStream) child).writeTo(out);
                }
            }
        }
    }

    /** The bytes of a DER length: 1 below 128, else 1 plus the bytes of the number. */
    static int lengthOfLength(int length) {
        if (length < 128) {
            return 1;
        }
        int bytes = 0;
        for (int n = length; n > 0; n >>>= 8) {
            bytes++;
        }
        return 1 + bytes;
    }
}
