package app.asn1;

/**
 * Texts of the certificate part: messages by code, policy names by OID, and digits.
 */
public class MessageRegistry {

    /** The digit of value in the radix, upper case; '\0' when it has none. */
    public static char toDigit(int value, int radix) {
        if (value < 0 || value >= radix) {
            return '\0';
        }
        return Character.toUpperCase(Character.forDigit(value, radix));
    }
}
