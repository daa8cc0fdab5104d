package app.itemmaster;

import java.util.Comparator;

/**
 * Orders option expiry months ("2026.12", "202612", ...) by the year and month that they name,
 * earliest first.
 */
public class KoptComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        return digits(a).compareTo(digits(b));
    }

    private static String digits(String expiry) {
        return expiry.replaceAll("[^0-9]", "");
    }
}
