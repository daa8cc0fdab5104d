package app.itemmaster;

/**
 * A futures or options item.
 */
public class OptionItem extends StockItem {

    /** The full name. */
    public String name;
    public String strike;
    /** The expiry month. */
    public String expiry;
    public String tradeCode;
    /** The underlying's market. */
    public String market;
    public String group;
    /** A spread (the code starts with '4' or 'D'). */
    public boolean special;
    /** 2 for a call, 3 for a put. */
    public int category;
    /** At the money and the multiplier: the master files hold neither. */
    public String atm = "";
    public String multiplier = "";
}
