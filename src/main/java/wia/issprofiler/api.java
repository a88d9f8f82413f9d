/*
 * Services that return XML snapshots of profiler data as a stream in the pipeline under
 * $filestream: a plain snapshot with an optional reset, and one that adds a thread dump and
 * optionally Java stack traces. Both first call validateServerName, which repairs a stored server
 * name lacking a usable port before the snapshot is taken. Failures become a ServiceException
 * carrying the exception's class name and message, while the full stack trace is also added to the
 * pipeline under stackTrace and written to the server log.
 */
package wia.issprofiler;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Debug;
import com.oblano.amabr.util.ExceptionHandler;
import com.oblano.profiler.tracer.SnapshotParameters;
import com.oblano.wm.is.profiler.ServiceProfiler;

/**
 * The API service collection.  Use for core services used by user-provided services.
 *
 */
public final class api
{
    static final api _instance = new api();
    static api _newInstance() { return new api(); }

    static api _cast(Object o) { return (api)o; }

    //~--- methods ------------------------------------------------------------

    public static final void getSnapshotStream(final IData flow)
            throws ServiceException
    {
        IDataCursor $flowC = flow.getCursor();
        String tagEncoding = IDataUtil.getString($flowC, "encoding");
        // A missing reset flag defaults to false below; a non-Boolean value would fail the cast
        // before the try block is entered.
        Boolean reset = (Boolean)IDataUtil.get($flowC, "reset");
        String strStack = null;

        if (reset == null) reset = new Boolean(false);
        try
        {
            validateServerName();
            // encoding may be null and is passed through unchanged.
            IDataUtil.put($flowC, "$filestream", ServiceProfiler.takeXmlSnapshot(tagEncoding, reset.booleanValue()));
        }
        catch (final Throwable ex)
        {
            String strMessage = ex.getMessage();

            // Example: a NullPointerException with no message yields
            // "java.lang.NullPointerException: <no message>".
            if (null == strMessage || strMessage.trim().length() == 0) strMessage = "<no message>";
            strMessage = ex.getClass().getName() + ": " + strMessage;
            // Captured before the throw so the finally block can still add the trace to the
            // pipeline of the failing call.
            strStack = ExceptionHandler.stackTraceToString(ex);
            throw new ServiceException(strMessage);
        }
        finally
        {
            if (null != strStack)
            {
                IDataUtil.put($flowC, "stackTrace", strStack);
                Debug.log(8, "ISSPROF", strStack);
            }
            $flowC.destroy();
        }
    }

    //~--- methods ------------------------------------------------------------

    public static final void getThreadDumpStream(final IData flow)
            throws ServiceException
    {
        IDataCursor $flowC = flow.getCursor();
        String tagEncoding = IDataUtil.getString($flowC, "encoding");
        // An absent flag reads as false, giving a thread dump without Java stack traces.
        boolean reportStackTrace = IDataUtil.getBoolean($flowC, "includeJavaStackTrace");
        String strStack = null;

        try
        {
            validateServerName();
            IDataUtil.put($flowC, "$filestream",
                          ServiceProfiler.takeXmlSnapshot(tagEncoding,
                                                          (new SnapshotParameters()).withThreadDumpIncluded(true)
                                                              .withJavaStackTraceIncluded(reportStackTrace)));
        }
        catch (final Throwable ex)
        {
            String strMessage = ex.getMessage();

            if (null == strMessage || strMessage.trim().length() == 0) strMessage = "<no message>";
            strMessage = ex.getClass().getName() + ": " + strMessage;
            strStack = ExceptionHandler.stackTraceToString(ex);
            throw new ServiceException(strMessage);
        }
        finally
        {
            if (null != strStack)
            {
                IDataUtil.put($flowC, "stackTrace", strStack);
                Debug.log(8, "ISSPROF", strStack);
            }
            $flowC.destroy();
        }
    }

    //~--- methods ------------------------------------------------------------

    /*
     * When the profiler's server name lacks a valid port, replace it with the host and port
     * reported by the server.
     */
    private static void validateServerName()
    {
        String serverName = ServiceProfiler.getServerName();
        // Catches names built when the port was unresolved, such as "host:-1", and also names
        // ending in a bare colon.
        boolean serverPortMissing = (serverName.endsWith(":-1") || serverName.endsWith(":"));

        if (serverPortMissing)
        {
            try
            {
                final int PORTUNKNOWN = -1;
                int serverPort = PORTUNKNOWN;
                // The name is rebuilt from both serverHost and serverPort, so the host part is
                // replaced too; if the port is still unknown the new name ends in ":-1" again and
                // is retried on the next call.
                IData serverHost = Service.doInvoke("wm.server.admin", "getServerHost", IDataFactory.create());

                if (null != serverHost)
                {
                    IDataCursor serverHostC = serverHost.getCursor();
                    String localHost = IDataUtil.getString(serverHostC, "serverHost");

                    serverPort = IDataUtil.getInt(serverHostC, "serverPort", PORTUNKNOWN);
                    serverHostC.destroy();
                    // Failures are swallowed, so the snapshot still proceeds with the old name.
                    ServiceProfiler.setServerName(localHost + ":" + serverPort);
                }
            }
            catch (final Throwable ex)
            {
            }
        }
    }

}
