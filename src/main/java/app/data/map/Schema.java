package app.data.map;

import app.data.model.HeaderField;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A data map's header and blocks. The header line is "name format" followed by options
 * "service=", "kind=" (the system type, 0 1 A B C P G), "encrypted=Y|N", "page=0|1|2" (1 signs
 * with PKCS#7, 2 with the certificate signer), "count=" (digits of a row count), "key=" and
 * "value=" (a real-time layout's code and value block).
 */
public class Schema {

    public Object owner;
    public String tableName = "";
    public String format = ".Func";
    public String serviceName = "";
    public String keyName = "";
    public String valueName = "";
    public String targetId = "";
    public int kind = '0';
    public int pageMode;
    public int countWidth = 4;
    public int padWidth = 4;
    public int encCount;
    public boolean encrypted = true;
    public boolean visibleFields = true;
    public boolean hidden;
    public boolean enabled = true;
    public boolean active = true;
    public boolean dynamicLayout;
    public boolean legacy;
    public boolean omitted;
    public boolean notifyAck;

    public ArrayList<FieldDefinition> fieldDefinitions = new ArrayList<>();
    public ArrayList<FieldDefinition> keyDefs;
    public ArrayList<FieldDefinition> valueDefs;
    public HashMap<String, FieldDefinition> definitionsByName = new HashMap<>();
    public ArrayList<ArrayList<FieldDefinition>> groups = new ArrayList<>();
    /** The encrypted values that the next request lists (FieldDefinition.setOffset). */
    public ArrayList<HashMap> layoutEntries = new ArrayList<>();
    /** Headers for the next request only. */
    public HashMap<String, HeaderField> pendingHeaders = new HashMap<>();

    public Schema(Object owner) {
        this.owner = owner;
    }

    public void parseHeader(String line) {
        String[] tokens = line.trim().split("\\s+");
        tableName = tokens[0];
        serviceName = tableName;
        if (tokens.length > 1) {
            format = tokens[1];
        }
        for (int i = 2; i < tokens.length; i++) {
            int eq = tokens[i].indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = tokens[i].substring(0, eq);
            String value = tokens[i].substring(eq + 1);
            if (key.equals("service")) {
                serviceName = value;
            } else if (key.equals("kind")) {
                kind = value.charAt(0);
            } else if (key.equals("encrypted")) {
                encrypted = value.equals("Y");
            } else if (key.equals("page")) {
                pageMode = Integer.parseInt(value);
            } else if (key.equals("count")) {
                countWidth = padWidth = Integer.parseInt(value);
            } else if (key.equals("key")) {
                keyName = value;
            } else if (key.equals("value")) {
                valueName = value;
            }
        }
    }

    /** Drops the layout entries of the last request. */
    public void reset() {
        layoutEntries.clear();
        encCount = 0;
    }
}
