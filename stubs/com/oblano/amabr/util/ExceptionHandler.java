// Stand-in for the profiler core library: exception helpers.
package com.oblano.amabr.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ExceptionHandler
{
    /** The printed stack trace, or null for null. */
    public static String stackTraceToString(Throwable error)
    {
        if (null == error) return null;

        StringWriter text = new StringWriter();

        error.printStackTrace(new PrintWriter(text, true));
        return text.toString();
    }
}
