// Stand-in for Integration Server: creates empty documents.
package com.wm.data;

import com.wm.util.Values;

public final class IDataFactory
{
    public static IData create()
    {
        return new Values();
    }
}
