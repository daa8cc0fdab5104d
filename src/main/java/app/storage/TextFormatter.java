package app.storage;

import app.text.TextCodec;

/**
 * Numbers in the text of data maps and records.
 */
public class TextFormatter {

    /** The digits of text, with spaces and commas skipped; 0 when it has none. */
    public static int parseInt(String text) {
        return text == null ? 0 : TextCodec.parseInt(text.getBytes());
    }

    public static boolean isNumeric(String text) {
        try {
            Double.parseDouble(text);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
