package app.data.map;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A block of a data map: "name,flags[,repeat]" then its columns. Flags: 1 input, 2 output,
 * 4 several rows, 8 a fixed number (repeat) of rows. A block of several rows carries its row
 * count in front of the rows (refType 0), or takes it from another block's column (refType 2,
 * refKey "0,block,column", from REC_BFID), or from the length of the data (refType 1).
 */
public class FieldDefinition {

    public Schema table;
    public String name = "";
    public int index;
    public int flags;
    public boolean visible = true;
    public int occurs = 1;
    public boolean ordered;
    public int unique;
    public int repeat = 1;
    public int refType;
    public String refKey = "";
    public ArrayList<Column> columns = new ArrayList<>();
    public HashMap<String, Integer> columnIndex = new HashMap<>();
    public int columnCount;
    /** The bytes of one row. */
    public int unitSize;

    public FieldDefinition(Schema schema) {
        table = schema;
    }

    public void parseDefinition(String line) {
        String[] tokens = line.split(";")[0].split(",");
        name = tokens[0].trim();
        flags = tokens.length > 1 ? Integer.parseInt(tokens[1].trim()) : 0;
        if ((flags & 8) != 0 && tokens.length > 2) {
            repeat = Integer.parseInt(tokens[2].trim());
        }
        table.definitionsByName.put(name, this);
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    /** Lays the columns out one after another. */
    public void finish() {
        int offset = 0;
        columnIndex.clear();
        for (int i = 0; i < columns.size(); i++) {
            Column column = columns.get(i);
            column.offset = offset;
            offset += column.length;
            columnIndex.put(column.name, i);
        }
        columnCount = columns.size();
        unitSize = offset;
    }

    public Column findColumn(String columnName) {
        Integer i = columnIndex.get(columnName);
        return i == null ? null : columns.get(i);
    }

    public Column column(int i) {
        return i >= 0 && i < columns.size() ? columns.get(i) : null;
    }

    public int computeColumns() {
        columnCount = columns.size();
        return columnCount;
    }

    public void setWidth(int width) {
        unitSize = width;
    }

    /**
     * The row at offset in the request body: each encrypted column of it is listed in the
     * schema's layout entries (type, position, size).
     */
    public void setOffset(int offset, int row) {
        for (Column column : columns) {
            if (column.encrypted) {
                HashMap<String, String> entry = new HashMap<>();
                entry.put("skip", "0");
                entry.put("type", "1");
                entry.put("name", column.name);
                entry.put("pos", String.format("%05d", offset + column.offset));
                entry.put("size", String.format("%05d", column.length));
                entry.put("orgsize", String.format("%05d", column.length));
                entry.put("data", "");
                table.layoutEntries.add(entry);
            }
        }
        table.encCount = table.layoutEntries.size();
    }
}
