// Stand-in for Integration Server: the built-in service wm.server.ui:addSolution and the
// solution list of the server's navigator.
package wm.server;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps solutions in an insertion-ordered map keyed by name: addSolution invokes the callback
 * service with an empty pipeline and stores its name, text, url and target; getSolutions returns
 * them.
 */
public final class ui
{
    private static final Map<String, IData> sSolutions = new LinkedHashMap<String, IData>();

    /** Invokes the callback service and lists the solution entry that it returns. */
    public static final void addSolution(IData pipeline) throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();
        String callback = IDataUtil.getString(cursor, "callback");

        cursor.destroy();
        try
        {
            IData info = Service.doInvoke(NSName.create(callback), IDataFactory.create());
            IDataCursor infoCursor = info.getCursor();
            IData solution = IDataFactory.create();
            IDataCursor solutionCursor = solution.getCursor();

            for (String key : new String[] {"name", "text", "url", "target"})
            {
                solutionCursor.insertAfter(key, IDataUtil.getString(infoCursor, key));
            }
            solutionCursor.destroy();
            synchronized (sSolutions)
            {
                sSolutions.put(IDataUtil.getString(infoCursor, "name"), solution);
            }
            infoCursor.destroy();
        }
        catch (ServiceException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ServiceException(e);
        }
    }

    /** The solutions the navigator lists. */
    public static IData[] getSolutions()
    {
        synchronized (sSolutions)
        {
            return sSolutions.values().toArray(new IData[0]);
        }
    }
}
