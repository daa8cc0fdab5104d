/*
 * Builds random strings from digits, letters or both. Each character is drawn independently with
 * one shared SecureRandom.
 */
package app.support.lang.util;

import java.security.SecureRandom;

/** Random text: type 1 digits, 2 letters, 3 both. */
public class RandomStringUtil {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static String generate(int length, int type) {
        String characters = ((type & 1) != 0 ? "0123456789" : "")
                + ((type & 2) != 0 ? "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz" : "");
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // A type with neither bit set leaves the alphabet empty, and nextInt(0) then throws
            // unless length is 0.
            text.append(characters.charAt(RANDOM.nextInt(characters.length())));
        }
        return text.toString();
    }
}
