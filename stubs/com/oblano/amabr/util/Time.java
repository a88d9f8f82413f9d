// Stand-in for the profiler core library: a duration in milliseconds.
package com.oblano.amabr.util;

public class Time implements Comparable<Time>
{
    public static final int DAYS = 1, HOURS = 2, MINUTES = 3, SECONDS = 4, MILLISECONDS = 5;

    private static final long[] UNIT = {0, 86400000L, 3600000L, 60000L, 1000L, 1L};
    private static final long[] RANGE = {0, Long.MAX_VALUE, 24, 60, 60, 1000};

    private long mMillis;

    public Time()
    {
    }

    public Time(long millis)
    {
        mMillis = millis;
    }

    public Time add(long millis)
    {
        mMillis += millis;
        return this;
    }

    public void set(long millis)
    {
        mMillis = millis;
    }

    public long getAsMilliseconds()
    {
        return mMillis;
    }

    /** One field of the duration: DAYS (whole days), HOURS, MINUTES, SECONDS or MILLISECONDS. */
    public int get(int field)
    {
        return (int)((mMillis / UNIT[field]) % RANGE[field]);
    }

    public int compareTo(Time other)
    {
        return Long.compare(mMillis, other.mMillis);
    }
}
