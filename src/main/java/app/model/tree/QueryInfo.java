package app.model.tree;

import java.util.ArrayList;

/**
 * The blocks and fields of a TR or real-time layout, as a screen shows them.
 */
public class QueryInfo {

    public static class BlockInfo {
        public String name;
        /** An input block (else an output block). */
        public boolean input;
        /** A block of several rows. */
        public boolean multi;
        public ArrayList<FieldInfo> fields = new ArrayList<>();
    }

    public static class FieldInfo {
        public String fieldName;
        /** The field has an attribute column (getDataAttr). */
        public boolean hasAttr;
        /** The field holds one of the user's account numbers. */
        public boolean accountField;
    }

    public ArrayList<BlockInfo> blocks = new ArrayList<>();
    public int inputCount;
    /** Some output block has several rows. */
    public boolean multi;
}
