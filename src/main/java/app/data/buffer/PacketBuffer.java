package app.data.buffer;

import java.io.UnsupportedEncodingException;

/**
 * A growable byte buffer with a read position, for building and reading packets.
 */
public class PacketBuffer {

    public byte[] data;
    /** Bytes of data in use. */
    public int length;
    public int position;

    public PacketBuffer(int capacity) {
        data = new byte[Math.max(capacity, 0)];
    }

    /** Reads the first length bytes of data. */
    public PacketBuffer(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    public void append(byte[] bytes, int offset, int count) {
        if (bytes == null || count <= 0) {
            return;
        }
        if (length + count > data.length) {
            byte[] grown = new byte[Math.max(data.length * 2, length + count)];
            System.arraycopy(data, 0, grown, 0, length);
            data = grown;
        }
        System.arraycopy(bytes, offset, data, length, count);
        length += count;
    }

    public void append(byte[] bytes) {
        if (bytes != null) {
            append(bytes, 0, bytes.length);
        }
    }

    public int remaining() {
        return Math.max(length - position, 0);
    }

    /** Up to count bytes from the position on; fewer at the end of the data. */
    public byte[] read(int count) {
        int n = Math.max(Math.min(count, remaining()), 0);
        byte[] bytes = new byte[n];
        System.arraycopy(data, position, bytes, 0, n);
        position += n;
        return bytes;
    }

    /** A decimal number written in the next digits characters; 0 when they hold none. */
    public int readInt(int digits) {
        String text = new String(read(digits)).trim();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    public String readString(int count) {
        try {
            return new String(read(count), "EUC-KR");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** whence 0 moves to offset, 1 moves by offset. */
    public void seek(int offset, int whence) {
        position = whence == 0 ? offset : position + offset;
    }

    public void release() {
        data = new byte[0];
        length = 0;
        position = 0;
    }
}
