package app.asn1;

import app.asset.util.AssetUtil;

import java.util.HashMap;

/**
 * Texts of the certificate part: the names of certificate policies by OID, messages by code, and
 * digits.
 */
public class MessageRegistry {

    private static MessageRegistry instance;

    /** Policy OIDs of the accredited certification authorities and what they are for. */
    private final HashMap<String, String> policies = new HashMap<>();

    /** Messages of the certificate relay's local codes, by code. */
    private final HashMap<String, String> messages = new HashMap<>();

    private MessageRegistry() {
        policies.put("1.2.410.200005.1.1.1", "\ubc94\uc6a9(\uac1c\uc778)");
        policies.put("1.2.410.200005.1.1.4", "\uc740\ud589/\ubcf4\ud5d8\uc6a9");
        policies.put("1.2.410.200005.1.1.5", "\ubc94\uc6a9(\ubc95\uc778)");
        policies.put("1.2.410.200004.5.2.1.2", "\ubc94\uc6a9(\uac1c\uc778)");
        policies.put("1.2.410.200004.5.2.1.7.1", "\uc99d\uad8c/\ubcf4\ud5d8\uc6a9");
        policies.put("1.2.410.200004.5.2.1.1", "\ubc94\uc6a9(\ubc95\uc778)");
        messages.put("NL108", "\uc694\uccad \ud328\ud0b7\uc744 \ub9cc\ub4e4 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        messages.put("NT110", "\uc911\uacc4 \uc11c\ubc84\uc5d0 \uc811\uc18d\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        messages.put("NT301", "\uc911\uacc4 \uc11c\ubc84\uc758 \uc751\ub2f5\uc744 \uc77d\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        messages.put("NT302", "\uc911\uacc4 \uc11c\ubc84\ub85c \uc694\uccad\uc744 \ubcf4\ub0bc \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        messages.put("PT200", "\uc778\uc99d\uc11c \uc554\ud638\ud654\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
        messages.put("PT201", "\uc778\uc99d\uc11c \ubcf5\ud638\ud654\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
        messages.put("PT202", "\uc54c \uc218 \uc5c6\ub294 \uc751\ub2f5 \ud328\ud0b7\uc785\ub2c8\ub2e4.");
        messages.put("PT204", "\uc694\uccad \ub370\uc774\ud130\ub97c \uc554\ud638\ud654\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        messages.put("PT205", "\uc751\ub2f5 \ud328\ud0b7\uc758 \uae38\uc774\uac00 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4.");
        messages.put("PT206", "\uc751\ub2f5 \ub370\uc774\ud130\ub97c \ubcf5\ud638\ud654\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
    }

    public static synchronized MessageRegistry getInstance() {
        if (instance == null) {
            instance = new MessageRegistry();
        }
        return instance;
    }

    /** The message of a code; the code itself when it has none. */
    public String getMessage(String code) {
        String message = messages.get(code);
        return message == null ? code : message;
    }

    /**
     * The name of the first policy of a certificatePolicies extension value (a SEQUENCE of
     * PolicyInformation, each a SEQUENCE that starts with the policy OID); null when it is
     * unknown.
     */
    public String getPolicyName(byte[] policiesValue) throws CertException {
        return policiesValue == null ? null : policies.get(firstPolicy(policiesValue));
    }

    /** The dotted OID of the first policy in a certificatePolicies extension value. */
    public static String firstPolicy(byte[] policiesValue) throws CertException {
        LengthInfo outer = AssetUtil.readSequence(policiesValue, 0);
        LengthInfo information = AssetUtil.readSequence(policiesValue, outer.consumed);
        return toDotted(AssetUtil.readOid(policiesValue, outer.consumed + information.consumed).content);
    }

    /** The content of a DER OID as dotted text. */
    public static String toDotted(byte[] oid) {
        StringBuilder text = new StringBuilder();
        long arc = 0;
        for (int i = 0; i < oid.length; i++) {
            arc = (arc << 7) | (oid[i] & 0x7F);
            if ((oid[i] & 0x80) == 0) {
                if (text.length() == 0) {
                    int first = (int) Math.min(arc / 40, 2);
                    text.append(first).append('.').append(arc - 40L * first);
                } else {
                    text.append('.').append(arc);
                }
                arc = 0;
            }
        }
        return text.toString();
    }

    /** The digit of value in the radix, upper case; '\0' when it has none. */
    public static char toDigit(int value, int radix) {
        if (value < 0 || value >= radix) {
            return '\0';
        }
        return Character.toUpperCase(Character.forDigit(value, radix));
    }
}
