package app.openapi.core.data.item;

import java.util.HashMap;
import java.util.Map;

/**
 * An item of the item master: its short code, its standard code, its name and its kind letter.
 * Items sort by name, then by code.
 */
public abstract class CodeItem implements BaseItem, Comparable<CodeItem> {

    private static final Map<Character, String> MARKETS = new HashMap<>();

    static {
        String[] markets = {
                "B", "KOSPI", "C", "KOSDAQ", "D", "ELW", "E", "ETF", "F", "ETN", "G", "KONEX", "H", "KOTC",
                "I", "SRGT", "J", "FUTURE", "K", "MINIFUTURE", "L", "OPTION", "M", "MINIOPTION",
                "X", "WEEKOPTION", "N", "CMEFUTURE", "Q", "JFUTURE", "O", "VFUTURE", "U", "EURO50F",
                "S", "KDQ150F", "P", "TFUTURE", "W", "KRX300F", "n", "KNFUTURE", "V", "KDQ150_OPT",
                "R", "BOND", "T", "INDEX", "m", "INDEX", "a", "GSTOCK", "c", "WSTK_HKS", "d", "WSTK_HKETF",
                "f", "WSTK_SHS", "g", "WSTK_SZS", "i", "WSTK_NYS", "j", "WSTK_NAS", "k", "WSTK_AMX"};
        for (int i = 0; i < markets.length; i += 2) {
            MARKETS.put(markets[i].charAt(0), markets[i + 1]);
        }
    }

    /** The short code. */
    public String code;
    /** The standard code (ISIN). */
    public String altCode;
    /** The name. */
    public String label;
    /** The kind letter. */
    public char kind;

    @Override
    public char getType() {
        return kind;
    }

    @Override
    public String getFullCode() {
        return altCode;
    }

    @Override
    public String getMarketText() {
        String market = MARKETS.get(kind);
        return market == null ? "" : market;
    }

    @Override
    public int compareTo(CodeItem other) {
        int byName = String.valueOf(label).compareTo(String.valueOf(other.label));
        return byName != 0 ? byName : String.valueOf(code).compareTo(String.valueOf(other.code));
    }
}
