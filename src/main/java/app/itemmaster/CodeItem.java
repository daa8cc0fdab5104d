package app.itemmaster;

/**
 * An ETF or ETN, with the code of its group.
 */
public class CodeItem extends StockItem {

    public String groupCode;
}
