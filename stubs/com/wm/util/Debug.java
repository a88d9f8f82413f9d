// Stand-in for Integration Server: the server log, written to stderr.
package com.wm.util;

public final class Debug
{
    public static void log(int level, String facility, String message)
    {
        System.err.println("[" + level + "] " + facility + ": " + message);
    }
}
