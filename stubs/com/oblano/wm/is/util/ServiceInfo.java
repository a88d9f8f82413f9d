// Stand-in for the profiler core library: facts about the services of the server.
package com.oblano.wm.is.util;

import com.wm.app.b2b.server.PackageManager;

public final class ServiceInfo
{
    /** The type of the named service: "java", since the server runs Java services alone. */
    public static String getServiceType(String serviceName)
    {
        if (null == PackageManager.getService(serviceName))
        {
            throw new IllegalArgumentException("Unknown service: " + serviceName);
        }
        return "java";
    }
}
