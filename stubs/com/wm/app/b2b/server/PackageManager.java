// Stand-in for Integration Server: the loaded packages. The server's own package and the
// utility packages that the profiler calls are loaded when the server starts.
package com.wm.app.b2b.server;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PackageManager
{
    private static final Map<String, Package> sPackages = new LinkedHashMap<String, Package>();

    static
    {
        loadPackage("WmRoot", wm.server.admin.class, wm.server.ui.class);
        loadPackage("WiaEcosys", wia.pub.ecosys.dir.class);
        loadPackage("WiaUtil", wia.util.service.class, wia.util.list.class);
    }

    /** Loads (or reloads) a package with the services of its classes. */
    public static synchronized Package loadPackage(String name, Class<?>... serviceClasses)
    {
        Package pkg = new Package(name, serviceClasses);

        sPackages.put(name, pkg);
        return pkg;
    }

    public static synchronized Package getPackage(String name)
    {
        return sPackages.get(name);
    }

    static synchronized String[] getPackageNames()
    {
        return sPackages.keySet().toArray(new String[0]);
    }

    /** The service "ifc:svc" of a loaded package, or null. */
    public static synchronized BaseService getService(String name)
    {
        for (Package pkg : sPackages.values())
        {
            for (BaseService service : pkg.getServices())
            {
                if (service.getName().equals(name)) return service;
            }
        }
        return null;
    }
}
