// Stand-in for the profiler core library: values shaped for the profiler's pages.
package com.oblano.wm.is.profiler.ui;

import com.oblano.amabr.util.Time;

public final class ValueHelper
{
    /** The duration in TimeFormat's format with the leading zero fields left off. */
    public static String getTrimmedTime(Time time)
    {
        int days = time.get(Time.DAYS), hours = time.get(Time.HOURS), minutes = time.get(Time.MINUTES);
        String seconds = String.format("%02d.%03d", time.get(Time.SECONDS), time.get(Time.MILLISECONDS));

        if (days != 0) return String.format("%d %02d:%02d:%s", days, hours, minutes, seconds);
        if (hours != 0) return String.format("%d:%02d:%s", hours, minutes, seconds);
        if (minutes != 0) return String.format("%d:%s", minutes, seconds);
        return seconds.startsWith("0") ? seconds.substring(1) : seconds;
    }
}
