/*
 * Stand-in for INISAFE's com.initech.core.util.LogUtil: writes a stack trace to an INISAFE logger.
 */
package com.initech.core.util;

import com.initech.inibase.logger.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

    public static void writeStackTrace(Logger logger, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        logger.error(trace.toString());
    }
}
