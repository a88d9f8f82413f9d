// Stand-in for Integration Server: the server's folders, under its home (setting standin.home).
package com.wm.app.b2b.server;

import java.io.File;

public final class Server
{
    public static File getHomeDir()
    {
        return new File(System.getProperty("standin.home", "."));
    }

    public static File getConfDir()
    {
        return new File(getHomeDir(), "config");
    }
}
