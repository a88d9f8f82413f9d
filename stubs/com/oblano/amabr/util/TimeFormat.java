// Stand-in for the profiler core library: reads durations in the format 'D HH:MM:SS.m'.
package com.oblano.amabr.util;

import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "D HH:MM:SS.m" and the shorter forms "H:MM:SS.m", "M:SS.m" and "S.m"; the fraction of a
 * second (up to three digits) may be left off.
 */
public class TimeFormat
{
    private static final Pattern FORMAT = Pattern.compile("(?:(\\d+) +)?(?:(?:(\\d+):)?(\\d+):)?(\\d+)(?:\\.(\\d{1,3}))?");

    public Time parse(String text) throws ParseException
    {
        Matcher m = FORMAT.matcher(null == text ? "" : text.trim());

        if (!m.matches()
            || (null != m.group(3) && Long.parseLong(m.group(4)) > 59)
            || (null != m.group(2) && Long.parseLong(m.group(3)) > 59)
            || (null != m.group(1) && null != m.group(2) && Long.parseLong(m.group(2)) > 23))
        {
            throw new ParseException("Not a duration in the format 'D HH:MM:SS.m': " + text, 0);
        }

        long millis = null == m.group(5) ? 0 : Long.parseLong((m.group(5) + "00").substring(0, 3));
        long[] units = {86400000L, 3600000L, 60000L, 1000L};

        for (int i = 0; i < units.length; i++)
        {
            if (null != m.group(i + 1)) millis += Long.parseLong(m.group(i + 1)) * units[i];
        }
        return new Time(millis);
    }
}
