// Stand-in for a utility package of the same maker (not to be had): wia.util.list:packageServices.
package wia.util;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public final class list
{
    /** Outputs services, the names ("ifc:svc") of all services of the package (filter "ALL"). */
    public static final void packageServices(IData pipeline) throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();
        Package pkg = PackageManager.getPackage(IDataUtil.getString(cursor, "package"));
        List<String> names = new ArrayList<String>();

        if (null != pkg)
        {
            for (BaseService each : pkg.getServices()) names.add(each.getName());
        }
        IDataUtil.put(cursor, "services", names.toArray(new String[0]));
        cursor.destroy();
    }
}
