// Stand-in for the profiler core library: a licence key that is refused.
package com.oblano.profiler.tracer;

public class LicenseException extends Exception
{
    public LicenseException(String message)
    {
        super(message);
    }
}
