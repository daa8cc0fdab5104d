/*
 * Builds two lookup maps at class load from one flat array of name and identifier pairs.
 * oidsByName maps a name to its dotted identifier, and namesByOid maps the other way.
 */
package asn1.der;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of well-known object identifiers, both ways.
 */
public class OidRegistry {

    public static final Map<String, String> oidsByName = new HashMap<>();
    public static final Map<String, String> namesByOid = new HashMap<>();

    static {
        // Entries alternate name then identifier. The array length must stay even, or known[i + 1]
        // throws during class initialization.
        String[] known = {
                "commonName", "2.5.4.3", "surname", "2.5.4.4", "countryName", "2.5.4.6",
                "localityName", "2.5.4.7", "stateOrProvinceName", "2.5.4.8", "streetAddress", "2.5.4.9",
                "organizationName", "2.5.4.10", "organizationalUnitName", "2.5.4.11", "title", "2.5.4.12",
                "postalCode", "2.5.4.17", "givenName", "2.5.4.42", "certificatePolicies", "2.5.29.32",
                "rsaEncryption", "1.2.840.113549.1.1.1", "sha256WithRSAEncryption", "1.2.840.113549.1.1.11",
                "data", "1.2.840.113549.1.7.1", "signedData", "1.2.840.113549.1.7.2"};
        for (int i = 0; i < known.length; i += 2) {
            oidsByName.put(known[i], known[i + 1]);
            // If a name or identifier repeats, the later pair's mapping replaces the earlier one.
            namesByOid.put(known[i + 1], known[i]);
        }
    }
}
