// Stand-in for Integration Server: invokes the services of the loaded packages.
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.ArrayDeque;
import java.util.Deque;

public final class Service
{
    private static volatile InvokeListener sListener;
    private static final ThreadLocal<Deque<BaseService>> sCallStack = ThreadLocal.withInitial(ArrayDeque::new);

    /** Registers the invoke chain's listener; null unregisters it. */
    public static void setInvokeListener(InvokeListener listener)
    {
        sListener = listener;
    }

    public static IData doInvoke(NSName name, IData input) throws Exception
    {
        return doInvoke(name.getInterfaceName(), name.getNodeName(), input);
    }

    /** Runs the service on the given pipeline and returns it. */
    public static IData doInvoke(String ifc, String svc, IData input) throws Exception
    {
        BaseService service = PackageManager.getService(ifc + ":" + svc);

        if (null == service) throw new ServiceException("Service not found: " + ifc + ":" + svc);
        service.countAccess();

        InvokeListener listener = sListener;
        boolean failed = true;

        // The user handed to invokeBegin is the system property standin.user, or Administrator
        // when unset; Integration Server passes the user of the calling session instead.
        if (null != listener) listener.invokeBegin(service, System.getProperty("standin.user", "Administrator"));
        sCallStack.get().push(service);
        try
        {
            service.invoke(input);
            failed = false;
            return input;
        }
        finally
        {
            sCallStack.get().pop();
            listener = sListener;
            if (null != listener) listener.invokeEnd(service, failed);
        }
    }

    static BaseService getCurrentService()
    {
        return sCallStack.get().peek();
    }
}
