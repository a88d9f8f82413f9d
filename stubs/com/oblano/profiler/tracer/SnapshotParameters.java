// Stand-in for the profiler core library: what a snapshot includes beside the counters.
package com.oblano.profiler.tracer;

public class SnapshotParameters
{
    private boolean mThreadDump;
    private boolean mJavaStackTrace;

    public SnapshotParameters withThreadDumpIncluded(boolean included)
    {
        mThreadDump = included;
        return this;
    }

    public SnapshotParameters withJavaStackTraceIncluded(boolean included)
    {
        mJavaStackTrace = included;
        return this;
    }

    public boolean isThreadDumpIncluded()
    {
        return mThreadDump;
    }

    public boolean isJavaStackTraceIncluded()
    {
        return mJavaStackTrace;
    }
}
