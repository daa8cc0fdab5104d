package app.openapi.core.data.item;

/**
 * An item of the item master, as the code look-ups hand it out.
 */
public interface BaseItem {

    /** The kind letter that the master file's loader gave the item. */
    char getType();

    /** The standard (full) code. */
    String getFullCode();

    /** The market name of the item's kind, "" where the kind has none. */
    String getMarketText();
}
