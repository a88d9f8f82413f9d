// Stand-in for Integration Server: an ACL group with its allowed and denied principals.
package com.wm.app.b2b.server;

public final class ACLGroup
{
    private final String mName;
    private final String[] mAllowed;
    private final String[] mDenied;

    public ACLGroup(String name, String[] allowed, String[] denied)
    {
        mName = name;
        mAllowed = null == allowed ? new String[0] : allowed.clone();
        mDenied = null == denied ? new String[0] : denied.clone();
    }

    public String getName()
    {
        return mName;
    }

    public String[] getAllowed()
    {
        return mAllowed.clone();
    }

    public String[] getDenied()
    {
        return mDenied.clone();
    }
}
