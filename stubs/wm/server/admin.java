// Stand-in for Integration Server: the built-in service wm.server.admin:getServerHost.
package wm.server;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public final class admin
{
    /** Outputs serverHost and serverPort (the setting standin.port, 5555 unless set). */
    public static final void getServerHost(IData pipeline) throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();

        IDataUtil.put(cursor, "serverHost", ServerAPI.getServerName());
        IDataUtil.put(cursor, "serverPort", System.getProperty("standin.port", "5555"));
        cursor.destroy();
    }
}
