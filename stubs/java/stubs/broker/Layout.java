/*
 * Part of the stand-in brokerage server: a TR or real-time layout (query/NAME.qry) read with the
 * library's own data map reader, for the server's side of the exchange. It splits a request body
 * into the layout's input blocks and builds a reply body from the output blocks, fixed-width
 * rows with a row count in front of a block of several rows.
 */
package stubs.broker;

import android.content.Context;

import app.data.map.Column;
import app.data.map.DataMapLoader;
import app.data.map.Field;
import app.data.map.FieldDefinition;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Layout {

    /** Rows of one block, column name to value. */
    public static class Rows extends ArrayList<Map<String, String>> {
        /** The value of the column in the first row, "" without one. */
        public String first(String column) {
            return isEmpty() || get(0).get(column) == null ? "" : get(0).get(column);
        }
    }

    public final DataMapLoader map = new DataMapLoader();

    public Layout(Context context, String name) {
        if (!map.load(context, name)) {
            throw new IllegalArgumentException("no layout " + name);
        }
    }

    /** The input blocks' rows in the request body, by block name. */
    public synchronized Map<String, Rows> read(byte[] body) {
        Map<String, Rows> blocks = new HashMap<>();
        int position = 0;
        for (Field field : map.keyFields) {
            FieldDefinition definition = field.definition;
            int count;
            if ((definition.flags & 4) != 0 && definition.refType == 0) {
                count = Integer.parseInt(new String(body, position, map.schema.padWidth, StandardCharsets.US_ASCII).trim());
                position += map.schema.padWidth;
            } else {
                count = body.length - position >= definition.unitSize ? 1 : 0;
            }
            field.fill(body, position, count * definition.unitSize);
            position += count * definition.unitSize;
            Rows rows = new Rows();
            for (int row = 0; row < count; row++) {
                Map<String, String> values = new HashMap<>();
                for (Column column : definition.columns) {
                    values.put(column.name, field.valueAt(column, row));
                }
                rows.add(values);
            }
            blocks.put(definition.name, rows);
        }
        return blocks;
    }

    /** A body of the output blocks in layout order; a block without rows is blank. */
    public synchronized byte[] write(Map<String, ? extends List<Map<String, String>>> blocks) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Field field : map.valueFields) {
            FieldDefinition definition = field.definition;
            List<Map<String, String>> rows = blocks.get(definition.name);
            boolean several = (definition.flags & 4) != 0;
            int count = several ? (rows == null ? 0 : rows.size()) : 1;
            field.release();
            for (int row = 0; row < count; row++) {
                Map<String, String> values = rows == null || row >= rows.size() ? new HashMap<>() : rows.get(row);
                for (Column column : definition.columns) {
                    field.setValue(column, row, values.getOrDefault(column.name, ""));
                }
            }
            if (several && definition.refType == 0) {
                body.writeBytes(String.format("%0" + map.schema.countWidth + "d", count).getBytes(StandardCharsets.US_ASCII));
            }
            body.write(field.buffer, 0, count * definition.unitSize);
        }
        return body.toByteArray();
    }
}
