package app.itemmaster;

/**
 * A listed stock, with its market (1 KOSPI, 2 KOSDAQ).
 */
public class StockInfo extends StockItem {

    public int marketType;
}
