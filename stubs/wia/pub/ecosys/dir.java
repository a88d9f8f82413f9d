// Stand-in for a utility package of the same maker (not to be had): wia.pub.ecosys.dir:getConfigDir.
package wia.pub.ecosys;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;

public final class dir
{
    /** Outputs dir, the shared config folder of these packages, created when create is true; else message. */
    public static final void getConfigDir(IData pipeline) throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();
        File folder = new File(Server.getConfDir(), "wia");

        if (IDataUtil.getBoolean(cursor, "create")) folder.mkdirs();
        if (folder.isDirectory())
        {
            IDataUtil.put(cursor, "dir", folder.getAbsolutePath());
        }
        else
        {
            IDataUtil.put(cursor, "message", "The config folder is not available: " + folder.getAbsolutePath());
        }
        cursor.destroy();
    }
}
