// Stand-in for Integration Server: the invocation state of the current thread.
package com.wm.app.b2b.server;

public final class InvokeState
{
    /** The service now running on this thread, or null outside a service. */
    public static BaseService getCurrentService()
    {
        return Service.getCurrentService();
    }
}
