package app.data.model;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * A named value of a request or response header. type 0 holds one byte, 2 an int, 5 a string.
 */
public class HeaderField {

    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    public byte type;
    public ByteBuffer buffer;

    /** Holds value in EUC-KR, cut to at most length bytes. */
    public void set(byte type, String value, int length) {
        this.type = type;
        byte[] bytes = value.getBytes(EUC_KR);
        buffer = ByteBuffer.wrap(bytes, 0, Math.min(bytes.length, length)).slice();
    }

    public String getString() {
        if (type == 2) {
            return String.valueOf(buffer.getInt(0));
        }
        byte[] bytes = new byte[buffer.limit()];
        buffer.duplicate().rewind().get(bytes);
        return new String(bytes, EUC_KR);
    }

    public byte getByte() {
        return buffer.get(0);
    }
}
