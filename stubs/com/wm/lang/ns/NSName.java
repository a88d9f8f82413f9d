// Stand-in for Integration Server: a namespace name "interface:service".
package com.wm.lang.ns;

public final class NSName
{
    private final String mInterface;
    private final String mService;

    private NSName(String ifc, String svc)
    {
        mInterface = ifc;
        mService = svc;
    }

    public static NSName create(String name)
    {
        int colon = name.lastIndexOf(':');

        return colon < 0 ? new NSName("", name) : new NSName(name.substring(0, colon), name.substring(colon + 1));
    }

    public String getInterfaceName()
    {
        return mInterface;
    }

    public String getNodeName()
    {
        return mService;
    }

    public String toString()
    {
        return mInterface + ":" + mService;
    }
}
