/*
 * Stand-in for INISAFE's com.initech.core.wrapper.util.Hex: hex text of bytes for the logs.
 */
package com.initech.core.wrapper.util;

public class Hex {

    public static String dumpHex(byte[] data) {
        if (data == null) {
            return "null";
        }
        StringBuilder text = new StringBuilder(data.length * 2);
        for (byte b : data) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
