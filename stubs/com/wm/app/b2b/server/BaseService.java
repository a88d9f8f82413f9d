// Stand-in for Integration Server: a Java service of a loaded package, with its usage counts.
package com.wm.app.b2b.server;

import com.wm.data.IData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

public final class BaseService
{
    private final String mName;
    private final Package mPackage;
    private final Method mMethod;
    private int mAccessTotal;
    private Date mAccessLast;

    BaseService(Package pkg, Method method)
    {
        mPackage = pkg;
        mMethod = method;
        mName = method.getDeclaringClass().getName() + ":" + method.getName();
    }

    /** The service name "ifc:svc". */
    public String getName()
    {
        return mName;
    }

    public Package getPackage()
    {
        return mPackage;
    }

    public synchronized int getAccessTotal()
    {
        return mAccessTotal;
    }

    public synchronized Date getAccessLast()
    {
        return mAccessLast;
    }

    synchronized void countAccess()
    {
        mAccessTotal++;
        mAccessLast = new Date();
    }

    void invoke(IData pipeline) throws ServiceException
    {
        try
        {
            mMethod.invoke(null, pipeline);
        }
        catch (InvocationTargetException e)
        {
            Throwable cause = e.getCause();

            if (cause instanceof ServiceException) throw (ServiceException)cause;
            throw new ServiceException(cause);
        }
        catch (IllegalAccessException e)
        {
            throw new ServiceException(e);
        }
    }
}
