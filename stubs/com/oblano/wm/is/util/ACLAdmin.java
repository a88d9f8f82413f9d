// Stand-in for the profiler core library: edits the server's ACLs.
package com.oblano.wm.is.util;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;

public final class ACLAdmin
{
    public static void createACL(String name, String[] allowed, String[] denied)
    {
        ACLManager.addGroup(new ACLGroup(name, allowed, denied));
    }
}
