// Stand-in for Integration Server: the error a service raises.
package com.wm.app.b2b.server;

public class ServiceException extends Exception
{
    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(Throwable cause)
    {
        super(cause);
    }
}
