package app.itemmaster;

/**
 * A stock of an overseas exchange. Its code is the market code followed by the symbol.
 */
public class OverseasItem extends StockItem {

    /** The local market code ("0321" NYSE, ...). */
    public String marketCode;
    public String symbol;
    public String country;
    public String englishName;
    public String currency;
    public String sector;
    public String securityType;
    public String tradeStatus;
    public String listedDate;
    public String remark;
    public String exchangeCode;
    public String marketName;
    /** Digits after the decimal point of a price. */
    public int decimals;
    public int lotSize;
    /** The tick table; the master file holds none. */
    public int tickType;
}
