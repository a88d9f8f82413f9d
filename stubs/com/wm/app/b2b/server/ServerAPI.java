// Stand-in for Integration Server: facts about the running server.
package com.wm.app.b2b.server;

import java.net.InetAddress;

public final class ServerAPI
{
    public static String getServerName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (Exception e)
        {
            return "localhost";
        }
    }

    /** The port of the current HTTP request; -1 outside one, which is always the case here. */
    public static int getCurrentPort()
    {
        return -1;
    }

    public static String[] getPackages()
    {
        return PackageManager.getPackageNames();
    }

    public static void logError(Throwable error)
    {
        error.printStackTrace();
    }
}
