/*
 * Builds DER encodings by writing tag, length and content bytes into an EncodingStack. Primitive
 * writers such as writeInteger and writeObjectIdentifier go through writeHeader and writeTag, then
 * writeByte or writeBytes, which send bytes to the open frame or, when its segment is raw,
 * straight to the output. startConstructed pushes a frame and returns the stack depth,
 * endConstructed must get that depth back to close it, and getEncoded copies out the result.
 */
package asn1.der;

import java.math.BigInteger;
import java.util.StringTokenizer;
import java.util.Vector;

public class DerEncoder extends TagWriter
{
	public EncodingStack stream;
	/**
	 * When hasPendingTag is set, the next writeTag call uses pendingTag in place of its own tag
	 * and clears the flag, so it applies once.
	 */
	public int pendingTag = 0;
	public boolean hasPendingTag = false;
	/**
	 * If set, the next writeTag call must produce one of these tags or it throws; the array is
	 * cleared on that call whether or not it matched.
	 */
	public int[] expectedTags;

	public DerEncoder()
	{
		stream = new EncodingStack();
	}

	@Override
	public String toString()
	{
		return "DER";
	}

	@Override
	public void endConstructed(int otag)
	{
		EncodingStack es = stream;
		if (es.stack.size() != otag) return;

		EncodingStack.Frame saved = es.stack.pop();
		saved.finish();

		// A closed frame reaches the output only if it is the root or its parent is indefinite;
		// otherwise it stays in the parent's children list, where startConstructed put it.
		EncodingStack.Frame parent = (saved == es.root) ? null : es.stack.peek();

		try {
			if (parent == null || parent.indefinite) {
				// An indefinite frame ends with the end-of-contents bytes 00 00 instead of its own
				// contents.
				if (saved.indefinite) {
					es.output.write(0x00);
					es.output.write(0x00);
				} else {
					saved.writeTo(es.output);
				}
			}
		} catch (java.io.IOException e) {
			throw new EncodingException(e);
		}

		if (es.stack.empty()) {
			es.root = null;
		}
	}

	public byte[] getEncoded()
	{
		// The output must be a Streams.ByteOutput; only its first size() bytes are valid, so
		// exactly those are copied.
		Streams.ByteOutput ao = (Streams.ByteOutput)stream.output;
		byte[] buffer = ao.getBuffer();
		byte[] encoded = new byte[ao.size()];

		System.arraycopy(buffer, 0, encoded, 0, encoded.length);

		return encoded;
	}

	public void writeByte(int o)
	{
		EncodingStack es = stream;

		EncodingStack.Segment seg = es.stack.empty() ? es.rootSegment : es.stack.peek();
		if (seg.isRaw()) {
			try {
				es.output.write(o);
			} catch (java.io.IOException e) {
				throw new EncodingException(e);
			}
		} else {
			seg.write(o);
		}
	}

	public void writeBytes(byte[] h, int i, int len)
	{
		EncodingStack es = stream;

		EncodingStack.Segment seg = es.stack.empty() ? es.rootSegment : es.stack.peek();

		if (seg.isRaw()) {
			try {
				es.output.write(h, i, len);
			} catch (java.io.IOException e) {
				throw new EncodingException(e);
			}
		} else {
			seg.write(h, i, len);
		}
	}

	/**
	 * A pending tag replaces rawTag, and bit 0x20 marks constructed, so tag 0x10 becomes 0x30;
	 * with isWrite false the tag is only returned, as startConstructed needs.
	 */
	public int writeTag(boolean constructed, int rawTag, boolean isWrite)
	{
		// check for pending tag
		if (hasPendingTag) {
			hasPendingTag = false;
			rawTag = pendingTag;
		}

		if (constructed) {
			rawTag = rawTag | 0x20;
		}

		if (expectedTags != null) {
			boolean match = false;

			for (int i = 0; i < expectedTags.length ; i++) {
				if (rawTag == expectedTags[i]) {
					match = true;
					break;
				}
			}

			// reset expected tag
			expectedTags = null;
			if (!match) {
				throw new EncodingException("Unexpected Tag : ");
			}
		}

		// Write tag
		if (isWrite) {
			writeByte(rawTag);
		}
		return rawTag;
	}

	public void writeInteger(BigInteger i)
	{
		byte[] seq = i.toByteArray();
		int offset = 0;

		// skip redundant leading sign bytes
		if (seq.length > 1) {
			while ((seq[offset] == 0x00 && 
						((seq[offset + 1] & 0x80) == 0)) || 
					((seq[offset] == 0xFF) &
					 ((seq[offset + 1] & 0x80) != 0))) {
				offset++;
			}
		}

		writeHeader(false, 2, seq.length - offset);
		writeBytes(seq, offset, seq.length - offset);
	}

	@Override
	public void writeObjectIdentifier(ObjectIdentifier o)
	{
		// we don't have a nullObjectIdentifier, so we'll just get NPE instead
		if (o == null) throw null;

		Vector<String> parts = new Vector<>();
		byte[] seq = null;

		// A null OID string leaves seq null and ends in the Invalid OID exception below.
		if (o.oid == null) {
			;
		} else {
			StringTokenizer tok = new StringTokenizer(o.oid, ".", false);

			while (tok.hasMoreElements()) {
				parts.addElement(tok.nextToken());
			}

			Vector<byte[]> elements = new Vector<>();

			// create the first part based on the 2 first components...
			int encoded = 0;
			byte[] part0 = new byte[1];

			// The first two arcs share one byte, 40 * first + second; for 1.2.840 that is 42, or
			// 0x2A.
			part0[0] = (byte)40;
			part0[0] *= (byte)Integer.parseInt(parts.elementAt(0));

			part0[0] += (byte)Integer.parseInt(parts.elementAt(1));

			elements.addElement(part0);
			encoded += part0.length;

			for (int i = 2; i < parts.size(); i++) {
				int value = Integer.parseInt(parts.elementAt(i));
				int bySize = 1;
				int ptr = 0;

				// Later arcs become up to four base-128 digits, each but the last with bit 0x80
				// set: 840 becomes 6 and 72, written 0x86 0x48.
				if ((value / ObjectIdentifier.power[3]) > 0) bySize = 4;
				else if ((value / ObjectIdentifier.power[2]) > 0) bySize = 3;
				else if ((value / ObjectIdentifier.power[1]) > 0) bySize = 2;

				byte[] comp = new byte[bySize];

				while (ptr < bySize) {
					comp[ptr] = (byte)(value / ObjectIdentifier.power[bySize - ptr - 1]);
					value -= (comp[ptr] * ObjectIdentifier.power[bySize - ptr - 1]);

					if (ptr < bySize - 1) comp[ptr] |= (byte)0x80;
					ptr++;
				}

				elements.addElement(comp);
				encoded += comp.length;
			}

			seq = new byte[encoded];

			int ptr = 0;
			for (int i = 0; i < elements.size(); i++) {
				byte[] bf = elements.elementAt(i);

				System.arraycopy(bf, 0, seq, ptr, bf.length);
				ptr += bf.length;
			}
		}

		if (seq != null) {
			writeHeader(false, 6, seq.length);
			writeBytes(seq, 0, seq.length);
		} else {
			throw new EncodingException("Invalid OID");
		}
	}

	public void writeHeader(boolean flag, int tag, int length) {
		// Write tag
		writeTag(flag, tag, true);

		// Lengths below 128 take one byte and -1 gives 0x80 for indefinite length; larger ones use
		// 0x80 plus a byte count and then big-endian bytes, so 300 is 0x82 0x01 0x2C.
		if (length == 0) {
			writeByte(0x00);
		} else if (length == -1) {             /* indefinite length */
			writeByte(0x80);
		} else if (length < 128) {
			writeByte(length);
		} else {
			byte[] scr = new byte[4];
			scr[0] = (byte)(length >>> 24);
			scr[1] = (byte)((length >>> 16) & 0xFF);
			scr[2] = (byte)((length >>> 8) & 0xFF);
			scr[3] = (byte)(length & 0xFF);

			int ptr = 0;
			int lengthOfLength = 0;

			if (length > 0xFF) {
				if (length > 0xFFFF) {
					if (length > 0xFFFFFF) {
						lengthOfLength = 4;
						ptr = 0;
					} else {
						lengthOfLength = 3;
						ptr = 1;
					}
				} else {
					lengthOfLength = 2;
					ptr = 2;
				}
			} else {
				ptr = 3;
				lengthOfLength = 1;
			}

			writeByte(0x80 | lengthOfLength);

			// Write the lengths
			writeBytes(scr, ptr, lengthOfLength);
		}
	}

	@Override
	public void writeEncoded(byte[] x)
	{
		int offset = 0;
		int length = x.length;

		if (offset+length > x.length ||
				offset+length < 0 || offset < 0) {
			throw new EncodingException(new IndexOutOfBoundsException());
		}

		if (length != 0) {
			// The first byte goes through writeTag, so pending and expected tags apply here too,
			// with bit 0x20 as the constructed flag; the rest is copied unchanged, and an empty
			// array writes nothing.
			writeTag((x[offset] & 0x20) != 0, x[offset] & 0xff, true);
			writeBytes(x, offset + 1, length - 1);
		}
	}

	public int startConstructed(int oTag)
	{
		int savedTag = 0;
		boolean indefinite = false;

		// The tag is computed but not written yet; the frame keeps it and is always created with
		// definite length.
		savedTag = writeTag(true, oTag, false);

		EncodingStack es = stream;

		EncodingStack.Frame currentFrame = es.new Frame(savedTag, indefinite);

		if (es.stack.empty()) {
			es.root = currentFrame;
		} else {
			EncodingStack.Frame parent = es.stack.peek();
			parent.children.addElement(currentFrame);
		}
		es.stack.push(currentFrame);
		return es.stack.size();
	}
}
