/*
 * Stand-in for the INISAFE logger (com.initech.inibase.logger.Logger), which is not served by any
 * package registry. It hands on to java.util.logging.
 */
package com.initech.inibase.logger;

import java.util.logging.Level;

public class Logger {

    private final java.util.logging.Logger target;

    private Logger(String name) {
        target = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(Class<?> owner) {
        return new Logger(owner.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void debug(Object message) {
        target.log(Level.FINE, String.valueOf(message));
    }

    public void info(Object message) {
        target.log(Level.INFO, String.valueOf(message));
    }

    public void error(Object message) {
        target.log(Level.SEVERE, String.valueOf(message));
    }
}
