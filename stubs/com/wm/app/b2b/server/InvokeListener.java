// Stand-in for Integration Server: a hook in the server's invoke chain, told of each service
// invocation on the invoking thread.
package com.wm.app.b2b.server;

public interface InvokeListener
{
    void invokeBegin(BaseService service, String user);

    void invokeEnd(BaseService service, boolean failed);
}
