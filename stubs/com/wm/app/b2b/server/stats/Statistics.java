// Stand-in for Integration Server: the service usage statistics of the server.
package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Name;
import com.wm.util.Values;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public final class Statistics
{
    /** A Values holding "SvcStats": one Values per service invoked so far; the flag changes nothing here. */
    public static Values getSvcStatValues(boolean flag)
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
        List<Values> stats = new ArrayList<Values>();

        for (String pkg : ServerAPI.getPackages())
        {
            for (BaseService service : PackageManager.getPackage(pkg).getServices())
            {
                if (service.getAccessTotal() == 0) continue;

                NSName name = NSName.create(service.getName());
                Values stat = new Values();
                IDataCursor cursor = stat.getCursor();

                cursor.insertAfter("ifc", Name.create(name.getInterfaceName()));
                cursor.insertAfter("svc", Name.create(name.getNodeName()));
                // isCached is a fixed "false" in this stub for every service, whatever that
                // service's cache setting, where Integration Server reports each service's own
                // caching state.
                cursor.insertAfter("isCached", "false");
                cursor.insertAfter("sAccessTotal", String.valueOf(service.getAccessTotal()));
                cursor.insertAfter("sAccessLast", format.format(service.getAccessLast()));
                cursor.destroy();
                stats.add(stat);
            }
        }

        Values values = new Values();
        IDataCursor cursor = values.getCursor();

        cursor.insertAfter("SvcStats", stats.toArray(new Values[0]));
        cursor.destroy();
        return values;
    }
}
