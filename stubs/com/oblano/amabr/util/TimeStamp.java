// Stand-in for the profiler core library: a point in time as text.
package com.oblano.amabr.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeStamp
{
    private final String mValue;

    public TimeStamp(Date date)
    {
        mValue = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(date);
    }

    public String getValue()
    {
        return mValue;
    }
}
