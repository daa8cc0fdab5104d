/*
 * Stand-in for INISAFE's com.initech.core.util.Base64Util. It hands on to java.util.Base64; with
 * line breaks the output is MIME style (76 characters a line, CRLF).
 */
package com.initech.core.util;

import java.io.IOException;
import java.util.Base64;

public class Base64Util {

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] encode(byte[] data, boolean lineBreaks) throws IOException {
        return lineBreaks ? Base64.getMimeEncoder().encode(data) : encode(data);
    }

    /** Skips line breaks and other characters outside the Base64 alphabet. */
    public static byte[] decode(byte[] data) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
