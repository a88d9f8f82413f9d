// Stand-in for Integration Server: a node name.
package com.wm.util;

public final class Name
{
    private final String mText;

    private Name(String text)
    {
        mText = text;
    }

    public static Name create(String text)
    {
        return new Name(text);
    }

    public String toString()
    {
        return mText;
    }
}
