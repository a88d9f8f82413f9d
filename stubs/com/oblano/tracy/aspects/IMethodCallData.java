// Stand-in for the profiler core library: the call data handed to a profiler's hooks.
package com.oblano.tracy.aspects;

public interface IMethodCallData
{
}
