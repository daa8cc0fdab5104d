/*
 * Stand-in for INISAFE's com.initech.core.INISAFECore: the versions of the library levels that
 * this replacement provides.
 */
package com.initech.core;

public class INISAFECore {

    public static String getVersion() {
        return "2.1.3";
    }

    public static String getCryptoVersion() {
        return "4.0.4";
    }

    public static String getPKIVersion() {
        return "1.1.4";
    }
}
