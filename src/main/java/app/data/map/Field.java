package app.data.map;

import app.data.core.FieldHook;
import app.event.Subscriber;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The values of one block: count rows of definition.unitSize bytes each, EUC-KR, a column's
 * text at its offset. Text is left-aligned and space-padded, numbers right-aligned and
 * zero-padded.
 */
public class Field {

    private static final Charset EUC_KR = Charset.forName("EUC-KR");

    /** Where a key field's value comes from: another loader's column (path) or a literal. */
    public static class FieldRef {
        public String name;
        /** Loader index, field index, column index. */
        public int[] path;
        public String literal = "";
    }

    public String name;
    public FieldDefinition definition;
    public ArrayList<FieldRef> refs = new ArrayList<>();
    public int count;
    /** The row that store writes next. */
    public int cursor;
    /** Most rows that store keeps; 0 for no limit. */
    public int limit;
    public int bufferRows;
    public byte[] buffer;
    public ArrayList<Object> extra = new ArrayList<>();
    public ArrayList<Object> pending = new ArrayList<>();
    public ArrayList<Subscriber> subscribers = new ArrayList<>();
    public ArrayList<FieldHook> hooks = new ArrayList<>();

    public void bind(FieldDefinition definition) {
        this.definition = definition;
        this.name = definition.name;
    }

    /** The bytes of one row. */
    public int size() {
        return definition.unitSize;
    }

    public void setValue(Column column, int row, String value) {
        ensureRows(row + 1);
        count = Math.max(count, row + 1);
        byte[] bytes = (value == null ? "" : value.trim()).getBytes(EUC_KR);
        int start = row * size() + column.offset;
        int n = Math.min(bytes.length, column.length);
        if (column.numeric != 0) {
            boolean negative = n > 0 && bytes[0] == '-';
            Arrays.fill(buffer, start, start + column.length, (byte) '0');
            System.arraycopy(bytes, bytes.length - n, buffer, start + column.length - n, n);
            if (negative) {
                buffer[start + column.length - n] = '0';
                buffer[start] = '-';
            }
        } else {
            Arrays.fill(buffer, start, start + column.length, (byte) ' ');
            System.arraycopy(bytes, 0, buffer, start, n);
        }
    }

    /** The column's text in the row, trimmed; a number without its leading zeros. */
    public String valueAt(Column column, int row) {
        if (buffer == null || row >= count || (row + 1) * size() > buffer.length) {
            return "";
        }
        String text = new String(buffer, row * size() + column.offset, column.length, EUC_KR).trim();
        if (column.numeric != 0 && !text.isEmpty()) {
            String sign = text.startsWith("-") || text.startsWith("+") ? text.substring(0, 1) : "";
            String digits = text.substring(sign.length()).replaceFirst("^0+(?=\\d)", "");
            text = sign.equals("-") ? "-" + digits : digits;
        }
        return text;
    }

    /** The column's text in the row as it was received, trimmed. */
    public String textAt(Column column, int row) {
        if (buffer == null || row >= count || (row + 1) * size() > buffer.length) {
            return "";
        }
        return new String(buffer, row * size() + column.offset, column.length, EUC_KR).trim();
    }

    /** The rows are length bytes of data from offset; they replace the field's values. */
    public void fill(byte[] data, int offset, int length) {
        buffer = new byte[Math.max(length, 0)];
        if (length > 0) {
            System.arraycopy(data, offset, buffer, 0, length);
        }
        count = size() == 0 ? 0 : length / size();
        bufferRows = count;
        cursor = count;
    }

    /** Adds the rows at the cursor; true once the field holds limit rows. */
    public boolean store(byte[] data, int offset, int length) {
        int rows = size() == 0 ? 0 : length / size();
        ensureRows(cursor + rows);
        System.arraycopy(data, offset, buffer, cursor * size(), rows * size());
        cursor += rows;
        count = Math.max(count, cursor);
        return limit > 0 && count >= limit;
    }

    /** Makes sure that a buffer exists before rows are stored. */
    public void prepare() {
        ensureRows(0);
    }

    public void setCount(int count) {
        this.count = count;
    }

    /** Drops the rows once they have been handed on. */
    public void flush() {
        count = 0;
        cursor = 0;
    }

    public void reset() {
        count = 0;
        cursor = 0;
    }

    public void clearValues() {
        if (buffer != null) {
            Arrays.fill(buffer, (byte) ' ');
        }
    }

    public void release() {
        buffer = null;
        bufferRows = 0;
        count = 0;
        cursor = 0;
    }

    private void ensureRows(int rows) {
        int needed = rows * size();
        if (buffer == null || buffer.length < needed) {
            byte[] grown = new byte[Math.max(needed, bufferRows * size())];
            Arrays.fill(grown, (byte) ' ');
            if (buffer != null) {
                System.arraycopy(buffer, 0, grown, 0, Math.min(buffer.length, grown.length));
            }
            buffer = grown;
            bufferRows = size() == 0 ? 0 : grown.length / size();
        }
    }
}
