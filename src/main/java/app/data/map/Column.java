package app.data.map;

import java.util.ArrayList;

/**
 * A column of a data map block. Its spec is "label,name,type,length,decimals,encrypted,
 * attribute,0": type 0 or 1 text, 4 or 5 decimal, 8 integer; encrypted 1 marks a value that the
 * request lists for the server; attribute names the column that holds this one's attribute
 * (a sign or colour code). Options after the spec: "account" marks an account number.
 */
public class Column {

    public String label = "";
    public String name = "";
    public int type;
    public int length;
    public int decimals;
    public boolean encrypted;
    public String reference = "";
    /** Nonzero for the numeric types. */
    public int numeric;
    /** The column's place in a row. */
    public int offset;
    public ArrayList<String> options = new ArrayList<>();

    public void setSpec(String spec) {
        String[] tokens = spec.split(",", -1);
        label = tokens[0].trim();
        name = tokens.length > 1 ? tokens[1].trim() : label;
        type = tokens.length > 2 ? number(tokens[2]) : 0;
        length = tokens.length > 3 ? number(tokens[3]) : 0;
        decimals = tokens.length > 4 ? number(tokens[4]) : 0;
        encrypted = tokens.length > 5 && number(tokens[5]) == 1;
        reference = tokens.length > 6 ? tokens[6].trim() : "";
        numeric = type == 4 || type == 5 || type == 8 ? 1 : 0;
    }

    public void addOption(String option) {
        options.add(option);
    }

    private static int number(String token) {
        token = token.trim();
        return token.isEmpty() ? 0 : Integer.parseInt(token);
    }
}
