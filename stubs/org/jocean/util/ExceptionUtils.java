/*
 * Stand-in for org.jocean.util.ExceptionUtils, from a library that no registry serves:
 * only the member this project calls.
 */
package org.jocean.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils {

    /** The throwable's detail, its stack trace, as text. */
    public static String exception2detail(final Throwable e) {
        final StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
