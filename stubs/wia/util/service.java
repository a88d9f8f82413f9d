// Stand-in for a utility package of the same maker (not to be had): wia.util.service:getPackageName.
package wia.util;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class service
{
    /** Outputs package, the loaded package that holds the service "ifc:svc"; nothing when none does. */
    public static final void getPackageName(IData pipeline) throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();
        BaseService found = PackageManager.getService(IDataUtil.getString(cursor, "service"));

        if (null != found) IDataUtil.put(cursor, "package", found.getPackage().getName());
        cursor.destroy();
    }
}
