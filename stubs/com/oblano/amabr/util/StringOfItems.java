// Stand-in for the profiler core library: an ordered list of items, each a value with an
// optional key, written out as one string.
package com.oblano.amabr.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StringOfItems
{
    private final List<String> mKeys = new ArrayList<String>();
    private final List<String> mValues = new ArrayList<String>();
    private String mItemSeparator = ",";
    private String mStartDelimiter = "";
    private String mEndDelimiter = "";
    private boolean mDropLastSeparator;

    public StringOfItems()
    {
    }

    /** Splits the text into items; empty items between separators stay. */
    public StringOfItems(String text, String separator)
    {
        mItemSeparator = separator;
        if (null != text && text.length() > 0)
        {
            for (String value : text.split(Pattern.quote(separator), -1)) set(value);
        }
    }

    public int count()
    {
        return mValues.size();
    }

    public String keyOf(int index)
    {
        return index < mKeys.size() ? mKeys.get(index) : null;
    }

    public String valueOf(int index)
    {
        return index < mValues.size() ? mValues.get(index) : null;
    }

    public String valueOf(String key)
    {
        int index = mKeys.indexOf(key);

        return index < 0 ? null : mValues.get(index);
    }

    public void set(String value)
    {
        mKeys.add(null);
        mValues.add(value);
    }

    public void set(String[] values)
    {
        if (null != values)
        {
            for (String value : values) set(value);
        }
    }

    /** Replaces the value of the keyed item, or appends one. */
    public void set(String key, String value)
    {
        int index = mKeys.indexOf(key);

        if (index < 0)
        {
            mKeys.add(key);
            mValues.add(value);
        }
        else
        {
            mValues.set(index, value);
        }
    }

    public void remove(String key)
    {
        int index = mKeys.indexOf(key);

        if (index >= 0)
        {
            mKeys.remove(index);
            mValues.remove(index);
        }
    }

    public void removeAll()
    {
        mKeys.clear();
        mValues.clear();
    }

    public void setDropLastSeparator(boolean drop)
    {
        mDropLastSeparator = drop;
    }

    public String getItemSeparator()
    {
        return mItemSeparator;
    }

    public void setItemSeparator(String separator)
    {
        mItemSeparator = separator;
    }

    public String getStartDelimiter()
    {
        return mStartDelimiter;
    }

    public void setStartDelimiter(String delimiter)
    {
        mStartDelimiter = delimiter;
    }

    public String getEndDelimiter()
    {
        return mEndDelimiter;
    }

    public void setEndDelimiter(String delimiter)
    {
        mEndDelimiter = delimiter;
    }

    /** The values joined by the item separator; a missing value is written as empty. */
    public String toString()
    {
        StringBuilder text = new StringBuilder();

        for (String value : mValues)
        {
            if (null != value) text.append(value);
            text.append(mItemSeparator);
        }
        if (mDropLastSeparator && text.length() > 0) text.setLength(text.length() - mItemSeparator.length());
        return text.toString();
    }
}
