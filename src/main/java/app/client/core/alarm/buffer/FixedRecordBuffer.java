package app.client.core.alarm.buffer;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A record of fixed-width fields (EUC-KR): written field by field into a buffer of the record's
 * size, or read field by field from received bytes.
 */
public class FixedRecordBuffer {

    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    public byte[] buffer;
    public int position;
    /** The bytes that may be read. */
    public int length;
    /** Left-aligned fields are padded on the right, others on the left. */
    public boolean leftAlign = true;
    /** Set when a field overran the record. */
    public boolean flag;

    public FixedRecordBuffer(int size) {
        buffer = new byte[size];
        length = size;
    }

    public FixedRecordBuffer(byte[] data, int length) {
        buffer = data;
        this.length = Math.min(length, data.length);
    }

    /** Writes value into a field of width bytes, padded with spaces or cut. */
    public void append(String value, int width) {
        byte[] bytes = (value == null ? "" : value).getBytes(EUC_KR);
        int size = Math.min(bytes.length, width);
        if (position + width > buffer.length) {
            flag = true;
            return;
        }
        int start = leftAlign ? position : position + width - size;
        Arrays.fill(buffer, position, position + width, (byte) ' ');
        System.arraycopy(bytes, 0, buffer, start, size);
        position += width;
    }

    public void skip(int count) {
        position = Math.min(length, position + count);
    }

    /** The next count bytes (fewer at the end) as text. */
    public String read(int count) {
        int size = Math.max(0, Math.min(count, length - position));
        String text = new String(buffer, position, size, EUC_KR);
        position += size;
        return text;
    }
}
