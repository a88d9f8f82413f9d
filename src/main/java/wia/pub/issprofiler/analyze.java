/*
 * Turns profiler sample data read from the pipeline key "source" into report views, which it
 * writes back under "targetView". Each public service follows the same pattern: copy the sample
 * header fields, build optional filters, walk the invocation trees or thread records, and turn any
 * Throwable into a ServiceException whose text comes from getErrorMessage. The filters are a
 * minimum elapsed time parsed by TimeFormat and a list of regular expressions that exclude
 * packages. Recursive private helpers do the tree work: populateServiceAccumulators folds calls
 * into per-service totals, the coverage helpers move service names from unused to used lists, and
 * getBrowseSnapshotAccumulators copies a tree while deriving own times and call-stack marks. The
 * inner ViewPerUserAnalyzer keeps its tables across repeated populate calls until viewPerUser
 * reads them.
 */
package wia.pub.issprofiler;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.oblano.amabr.util.TimeFormat;

import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.regexp.RE;

// --- <<IS-END-IMPORTS>> ---

public final class analyze

{
	// ---( internal utility methods )---

	final static analyze _instance = new analyze();

	/**
	 * Builds a fresh analyze on each call, separate from the shared _instance that viewPerUser
	 * uses as the outer object of its inner analyzer.
	 */
	static analyze _newInstance() { return new analyze(); }

	/**
	 * A plain cast, so an argument of any other type throws ClassCastException.
	 */
	static analyze _cast(Object o) { return (analyze)o; }

	// ---( server methods )---




	public static final void browseRunningServices (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(browseRunningServices)>> ---
        final IDataCursor pipelineCsr = pipeline.getCursor();
        // Reads a captured thread sample from "source" and writes a "targetView" holding the
        // header fields and the running threads that pass the filters. With no source, no
        // targetView is put. Each thread goes through getBrowseThreadDumpAccumulators, which
        // returns null for threads that are dropped.
        IData root = IDataUtil.getIData(pipelineCsr, "source");
		// Any Throwable below is rethrown as a ServiceException, and the finally block still
		// destroys the pipeline cursor. This includes a pattern that fails to compile and a
		// missing SampleEndTime when threads exist.
		try
        {
            if (null != root)
            {
                // Optional input. When it is absent, the elapsed-time filter stays at its
                // no-filter sentinel.
                String minElapsedTime = IDataUtil.getString(pipelineCsr, "minElapsedTime");
                
                final IDataCursor rootCsr = root.getCursor();
                IData targetView = IDataFactory.create();
                final IDataCursor targetViewCsr = targetView.getCursor();
                // Kept as a Date because each thread's running time is measured up to this
                // instant. It must be present whenever RunningThreads is non-empty, since getTime
                // is called on it in the loop below.
                Date sampleEndTime = (Date)IDataUtil.get(rootCsr, "SampleEndTime");
                IDataUtil.put(targetViewCsr, "SampleKey", IDataUtil.getString(rootCsr, "SampleKey"));
                IDataUtil.put(targetViewCsr, "ServerName", IDataUtil.getString(rootCsr, "ServerName"));
                IDataUtil.put(targetViewCsr, "SampleBeginTime", IDataUtil.get(rootCsr, "SampleBeginTime"));
                IDataUtil.put(targetViewCsr, "SampleEndTime", sampleEndTime);
                
                IData[] rootThreads = IDataUtil.getIDataArray(rootCsr, "RunningThreads");
                // With no threads, the view holds only the four header fields and has no
                // RunningThreads key.
                if ((null != rootThreads) && (rootThreads.length > 0))
                {
                    IData[] targetThreads = new IData[rootThreads.length];
                    TimeFormat elapsedTimeFormat = new TimeFormat();
                    // The -1 sentinel makes the thread helper skip the running-time check
                    // entirely.
                    long elapsedTimeFilter = NO_FILTER_ElapsedTime; // default to none
                    if (null != minElapsedTime)
                    {
                        try
                        {
                            // Converts text in the 'D HH:MM:SS.m' form to milliseconds. If parsing
                            // fails, the filter keeps the sentinel and a validationMessage is
                            // added to the pipeline, but the view is still built, unfiltered by
                            // time.
                            elapsedTimeFilter = 
                                elapsedTimeFormat.parse(minElapsedTime).getAsMilliseconds();
                        }
                        catch (Exception e)
                        {
                            IDataUtil.put(pipelineCsr, "validationMessage",
                                "Invalid duration format on value \'" + minElapsedTime +
                                "\'.\n Valid format is 'D HH:MM:SS.m'.");
                        }
                    }

                    // The null sentinel means no package is excluded unless a non-empty
                    // patternList replaces it.
                    RE[] patterns = NO_FILTER_PackageName;
                    IData[] patternList = null;
                    // Each patternList entry carries one expression under "pattern". A thread
                    // whose root package matches any of them is dropped.
                    if ((null != (patternList = IDataUtil.getIDataArray(pipelineCsr, "patternList"))) && 
                        (patternList.length > 0))
                    {
                        patterns = new RE[patternList.length];
                        IDataCursor patternCsr = null;
                        for (int j=0; j < patternList.length; j++)
                        {
                            patternCsr = patternList[j].getCursor();
                            // An expression that does not compile throws here, which ends the
                            // whole service with a ServiceException.
                            patterns[j] = new RE(IDataUtil.getString(patternCsr, "pattern"));
                            patternCsr.destroy();
                        }
                    }

                    // Counts the kept threads so the result array can be shrunk in a single copy
                    // afterwards.
                    int nonNullCount = 0;
                    for (int i=0; i < rootThreads.length; i++)
                    {
                        // The sample end time lets the helper compute how long each thread's root
                        // service has been running.
                        targetThreads[i] = getBrowseThreadDumpAccumulators(
                            rootThreads[i], patterns, elapsedTimeFilter, sampleEndTime.getTime());
                        if (null != targetThreads[i])
                        {
                            nonNullCount++;
                        }
                    }

                    // Compacting keeps the original order, so [A, null, B] becomes [A, B]. When
                    // nothing was dropped, the first array is used as it is.
                    if (nonNullCount < targetThreads.length)
                    {
                        IData[] compactedThreads = new IData[nonNullCount];
                        int idx = 0;
                        for (int i=0; i < targetThreads.length; i++)
                        {
                            if (null != targetThreads[i])
                            {
                                compactedThreads[idx++] = targetThreads[i];
                            }
                        }
                        targetThreads = compactedThreads;
                    }
                    IDataUtil.put(targetViewCsr, "RunningThreads", targetThreads );
                }
                // Both cursors are released before the finished view is placed in the pipeline.
                targetViewCsr.destroy();
                rootCsr.destroy();

                // Replaces any earlier targetView already in the pipeline.
                IDataUtil.put(pipelineCsr, "targetView", targetView);
            }
        }
        catch (Throwable t)
        {
            throw new ServiceException(getErrorMessage(t));
        }
        finally
        {
            pipelineCsr.destroy();
        }
		// --- <<IS-END>> ---

                
	}



	public static final void browseSnapshot (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(browseSnapshot)>> ---
        final IDataCursor pipelineCsr = pipeline.getCursor();
        // Reads a snapshot of root invocation trees from "source" and writes a "targetView" with
        // the header fields and filtered copies of the trees. Only top-level invocations are
        // filtered; getBrowseSnapshotAccumulators passes the sentinels to their children, so kept
        // trees stay complete.
        IData root = IDataUtil.getIData(pipelineCsr, "source");
		try
        {
            if (null != root)
            {
                String minElapsedTime = IDataUtil.getString(pipelineCsr, "minElapsedTime");
                // Appending "" turns a missing value into the text "null", which parses as false.
                // Only "true", in any letter case, switches averaging on.
                boolean isAverageTimes = (new Boolean( IDataUtil.getString( pipelineCsr, "isAverageTimes")+"")).booleanValue();
                
                final IDataCursor rootCsr = root.getCursor();
                IData targetView = IDataFactory.create();
                final IDataCursor targetViewCsr = targetView.getCursor();
                // Only used here to supply an end time to the helper. Without a call stack that
                // end time has no effect, but getTime still needs the value to be present.
                Date sampleEndTime = (Date)IDataUtil.get(rootCsr, "SampleEndTime");
                IDataUtil.put(targetViewCsr, "SampleKey", IDataUtil.getString(rootCsr, "SampleKey"));
                IDataUtil.put(targetViewCsr, "ServerName", IDataUtil.getString(rootCsr, "ServerName"));
                IDataUtil.put(targetViewCsr, "SampleBeginTime", IDataUtil.get(rootCsr, "SampleBeginTime"));
                IDataUtil.put(targetViewCsr, "SampleEndTime", sampleEndTime);
                IData[] rootInvocations = IDataUtil.getIDataArray(rootCsr, "RootInvocations");
                // An empty or missing RootInvocations array leaves the view with header fields
                // only.
                if ((null != rootInvocations) && (rootInvocations.length > 0))
                {
                    IData[] targetInvocations = new IData[rootInvocations.length];
                    TimeFormat elapsedTimeFormat = new TimeFormat();
                    long elapsedTimeFilter = NO_FILTER_ElapsedTime; // default to none
                    if (null != minElapsedTime)
                    {
                        try
                        {
                            // A parse failure sets validationMessage and continues without a time
                            // filter, as in browseRunningServices.
                            elapsedTimeFilter = 
                                elapsedTimeFormat.parse(minElapsedTime).getAsMilliseconds();
                        }
                        catch (Exception e)
                        {
                            IDataUtil.put(pipelineCsr, "validationMessage",
                                "Invalid duration format on value \'" + minElapsedTime +
                                "\'.\n Valid format is 'D HH:MM:SS.m'.");
                        }
                    }
                    // Exclusion applies to the package of each top-level invocation only.
                    RE[] patterns = NO_FILTER_PackageName;
                    IData[] patternList = null;
                    if ((null != (patternList = IDataUtil.getIDataArray(pipelineCsr, "patternList"))) && 
                        (patternList.length > 0))
                    {
                        patterns = new RE[patternList.length];
                        IDataCursor patternCsr = null;
                        // Patterns are compiled once per call and shared by every top-level
                        // invocation.
                        for (int j=0; j < patternList.length; j++)
                        {
                            patternCsr = patternList[j].getCursor();
                            patterns[j] = new RE(IDataUtil.getString(patternCsr, "pattern"));
                            patternCsr.destroy();
                        }
                    }

                    int nonNullCount = 0;
                    for (int i=0; i < rootInvocations.length; i++)
                    {
                        // Passing a null call stack switches the helper's on-stack marking off.
                        // The -1 level makes its children start at 0, but they still have no stack
                        // to compare with.
                        targetInvocations[i] = getBrowseSnapshotAccumulators(
                            rootInvocations[i], patterns, elapsedTimeFilter, null, -1, sampleEndTime.getTime(), isAverageTimes);
                        if (null != targetInvocations[i])
                        {
                            nonNullCount++;
                        }
                    }

                    // Filtered-out invocations come back as null and are squeezed out here,
                    // keeping the source order.
                    if (nonNullCount < targetInvocations.length)
                    {
                        IData[] compactedInvocations = new IData[nonNullCount];
                        int idx = 0;
                        for (int i=0; i < targetInvocations.length; i++)
                        {
                            if (null != targetInvocations[i])
                            {
                                compactedInvocations[idx++] = targetInvocations[i];
                            }
                        }
                        targetInvocations = compactedInvocations;
                    }
                    // This key is written only when the source had invocations.
                    IDataUtil.put(targetViewCsr, "RootInvocations", targetInvocations);
                }
                targetViewCsr.destroy();
                rootCsr.destroy();

                IDataUtil.put(pipelineCsr, "targetView", targetView);
            }
        }
        catch (Throwable t)
        {
            throw new ServiceException(getErrorMessage(t));
        }
        finally
        {
            pipelineCsr.destroy();
        }
		// --- <<IS-END>> ---

                
	}



	/**
	 * Has the same behaviour as packageCoverage, to which it passes the unchanged pipeline, so its
	 * inputs and outputs are those of that service.
	 */
	public static final void codeCoverage (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(codeCoverage)>> ---
		packageCoverage(pipeline);        
		// --- <<IS-END>> ---

                
	}



	/**
	 * Reports, for each named package, which of its listed services appear in the sample and which
	 * do not. Used names come either from a ServicesWithStats list or from walking the
	 * RootInvocations trees in "source".
	 */
	public static final void packageCoverage (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(packageCoverage)>> ---
        final IDataCursor pipelineCsr = pipeline.getCursor();
        IData root = IDataUtil.getIData(pipelineCsr, "source");
        // When ServicesWithStats is present it takes precedence. Coverage then comes from the
        // statistics list, and the header fields of "source" are not copied.
        IData[] serviceStats = IDataUtil.getIDataArray(pipelineCsr, "ServicesWithStats");
        String[] packageNames = IDataUtil.getStringArray(pipelineCsr, "packageNames");
        // This is the inverse of alsoWithoutServices. A missing flag reads as false, so by default
        // packages whose listing returns no services are left out of the table.
        boolean onlyWithServices = !(new Boolean( IDataUtil.getString( pipelineCsr, "alsoWithoutServices")+"")).booleanValue();
		try
        {
            // At least one data source is required; with neither, no targetView is written.
            if ( (null != root) || (null != serviceStats) )
            {
                IData targetView = IDataFactory.create();
                final IDataCursor targetViewCsr = targetView.getCursor();
                IData[] rootInvocations = null;
                // The header fields and invocation trees are read from root only when no
                // statistics list was supplied.
                if (null == serviceStats)
                {
                    final IDataCursor rootCsr = root.getCursor();
                    IDataUtil.put(targetViewCsr, "SampleKey", IDataUtil.getString(rootCsr, "SampleKey"));
                    IDataUtil.put(targetViewCsr, "ServerName", IDataUtil.getString(rootCsr, "ServerName"));
                    IDataUtil.put(targetViewCsr, "SampleBeginTime", IDataUtil.get(rootCsr, "SampleBeginTime"));
                    IDataUtil.put(targetViewCsr, "SampleEndTime", IDataUtil.get(rootCsr, "SampleEndTime"));
                    IDataUtil.put(targetViewCsr, "MaxThreadCount", IDataUtil.get(rootCsr, "MaxThreadCount"));
                    rootInvocations = IDataUtil.getIDataArray(rootCsr, "RootInvocations");
                    rootCsr.destroy();
                }
                
                // Without package names, the view carries only the header fields, and only if they
                // were copied above.
                if ((null != packageNames) && (packageNames.length > 0))
                {
                    // Keyed by package name. Both populate helpers look up records here, so
                    // packages missing from the table are simply ignored when names are matched.
                    Hashtable packageCoverageTable = new Hashtable(packageNames.length);
                    Vector allPackageServices = null;
                    for (int i=0; i < packageNames.length; i++)
                    {
                        // Invokes the listing service once per package. A failure there ends the
                        // whole service with a ServiceException.
                        allPackageServices = analyze.getPackageServiceNames(packageNames[i]);
                        boolean hasServices = (allPackageServices.size() > 0);
                        
                        IData packageCoverage = IDataFactory.create();
                        final IDataCursor packageCoverageCsr = packageCoverage.getCursor();
                        IDataUtil.put(packageCoverageCsr, "Name", packageNames[i]);
                        // Every record starts with all of its listed services marked unused. The
                        // populate helpers then move each name they see into the used Vector.
                        IDataUtil.put(packageCoverageCsr, "UsedServicesList", new Vector());
                        IDataUtil.put(packageCoverageCsr, "UnusedServicesList", allPackageServices);
                        // Recorded from the listing before any population, so it reflects whether
                        // the package has services, not whether any were called.
                        IDataUtil.put(packageCoverageCsr, "HasServices", new Boolean(hasServices));
                        packageCoverageCsr.destroy();
                        
                        // With alsoWithoutServices set to "true", packages that have no services
                        // are kept as well.
                        if (hasServices || !onlyWithServices)
                        {
                            packageCoverageTable.put(packageNames[i], packageCoverage);
                        }
                    }
                    
                    boolean reportable = false;
                    // A statistics list is reported even when it matched nothing, so the view then
                    // shows each tracked package with zero used services.
                    if (null != serviceStats)
                    {
                        analyze.populateCoverageFromStats(packageCoverageTable, serviceStats);
                        reportable = true;
                    }
                    else if ((null != rootInvocations) && (rootInvocations.length > 0))
                    {
                        // Each root tree is walked recursively, so services reached only as
                        // children also count as used.
                        for (int i=0; i < rootInvocations.length; i++)
                        {
                            analyze.populateCodeCoverage(packageCoverageTable, rootInvocations[i]);
                        }
                        reportable = true;
                    }
                    
                    // Without a statistics list and without invocations, the PackagesCoverage key
                    // is not written.
                    if (true == reportable)
                    {
                        // The array is sized before the loop. Each record is removed from the
                        // table as it is taken, so the table ends empty, and the output order
                        // follows the Hashtable key enumeration rather than packageNames.
                        IData[] packageCoverageList = new IData[packageCoverageTable.size()];
                        IDataCursor packageCoverageCsr = null;
                        int idx = 0;
                        Enumeration e = packageCoverageTable.keys();
                        while (e.hasMoreElements())
                        {
                            IData packageCoverage = (IData)packageCoverageTable.remove(e.nextElement());
                            packageCoverageCsr = packageCoverage.getCursor();
                            
                            if (IDataUtil.getBoolean(packageCoverageCsr, "HasServices"))
                            {
                                // The working Vectors are replaced by String arrays, so the output
                                // record holds plain arrays.
                                String[] usedServices = (String[])((Vector)IDataUtil.get(packageCoverageCsr, "UsedServicesList")).toArray(new String[0]);
                                String[] unusedServices = (String[])((Vector)IDataUtil.get(packageCoverageCsr, "UnusedServicesList")).toArray(new String[0]);
                                IDataUtil.put(packageCoverageCsr, "UsedServicesList", usedServices);
                                IDataUtil.put(packageCoverageCsr, "UnusedServicesList", unusedServices);
                                
                                int serviceCount = 0;
                                if (null != usedServices)
                                {
                                    serviceCount += (usedServices.length);
                                }
                                if (null != unusedServices)
                                {
                                    serviceCount += (unusedServices.length);
                                }
                                IDataUtil.put(packageCoverageCsr, "ServiceCount", new Integer(serviceCount));
                                // Used share of all names. The denominator cannot be zero here:
                                // HasServices means the listing gave at least one name, and each
                                // name moved to used removes at most one from unused. For example,
                                // 3 used and 1 unused gives 0.75, stored as 75.0 and 25.0.
                                float usedPercentage = (float)usedServices.length / (usedServices.length+unusedServices.length);
                                IDataUtil.put(packageCoverageCsr, "UsedPercentage", new Float(usedPercentage*100f));
                                IDataUtil.put(packageCoverageCsr, "UnusedPercentage", new Float((1f-usedPercentage)*100f));
                            }
                            else
                            {
                                // A package with no services gets a zero count, empty arrays and
                                // -1 in both percentage fields instead of a computed value.
                                IDataUtil.put(packageCoverageCsr, "ServiceCount", new Integer(0));
                                IDataUtil.put(packageCoverageCsr, "UsedServicesList", new String[0]);
                                IDataUtil.put(packageCoverageCsr, "UnusedServicesList", new String[0]);
                                IDataUtil.put(packageCoverageCsr, "UsedPercentage", new Float(-1f));
                                IDataUtil.put(packageCoverageCsr, "UnusedPercentage", new Float(-1f));
                            }
                            packageCoverageCsr.destroy();
                            packageCoverageList[idx++] = packageCoverage;
                        }
                        // Written only in the reportable case, and it may be an empty array when
                        // every package was left out.
                        IDataUtil.put(targetViewCsr, "PackagesCoverage", packageCoverageList);
                    }
                }
                targetViewCsr.destroy();

                IDataUtil.put(pipelineCsr, "targetView", targetView);
            }
        }
        catch (Throwable t)
        {
            throw new ServiceException(getErrorMessage(t));
        }
        finally
        {
            pipelineCsr.destroy();
        }
        		
		// --- <<IS-END>> ---

                
	}



	public static final void viewPerService (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(viewPerService)>> ---
        final IDataCursor pipelineCsr = pipeline.getCursor();
        // Builds one accumulator per distinct service name from every invocation tree in "source",
        // then filters them and adds grand totals. The elapsed filter applies to each service's
        // own time, meaning its time minus what its children used.
        IData root = IDataUtil.getIData(pipelineCsr, "source");
		try
        {
            if (null != root)
            {
                TimeFormat elapsedTimeFormat = new TimeFormat();
                String minElapsedTime = IDataUtil.getString(pipelineCsr, "minElapsedTime");
                // Parsed as in browseSnapshot; a missing value means totals rather than averages.
                boolean isAverageTimes = (new Boolean( IDataUtil.getString( pipelineCsr, "isAverageTimes")+"")).booleanValue();
                
                final IDataCursor rootCsr = root.getCursor();
                IData targetView = IDataFactory.create();
                final IDataCursor targetViewCsr = targetView.getCursor();
                IDataUtil.put(targetViewCsr, "SampleKey", IDataUtil.getString(rootCsr, "SampleKey"));
                IDataUtil.put(targetViewCsr, "ServerName", IDataUtil.getString(rootCsr, "ServerName"));
                IDataUtil.put(targetViewCsr, "SampleBeginTime", IDataUtil.get(rootCsr, "SampleBeginTime"));
                IDataUtil.put(targetViewCsr, "SampleEndTime", IDataUtil.get(rootCsr, "SampleEndTime"));
                IDataUtil.put(targetViewCsr, "MaxThreadCount", IDataUtil.get(rootCsr, "MaxThreadCount"));
    
                // Filled recursively, so a service met at several depths or under several callers
                // collapses into one entry.
                Hashtable serviceAccumulatorTable = new Hashtable();
                IData[] rootInvocations = null;
                if ((null != (rootInvocations = IDataUtil.getIDataArray(rootCsr, "RootInvocations"))) &&
                    (rootInvocations.length > 0))
                {
                    for (int i=0; i < rootInvocations.length; i++)
                    {
                        // The null caller keeps root services from being debited for a parent.
                        // Children receive their parent's name inside the helper.
                        analyze.populateServiceAccumulators(serviceAccumulatorTable, null, rootInvocations[i]);
                    }
                    
                    IData[] serviceAccumulators = new IData[serviceAccumulatorTable.size()];
                    Enumeration e = serviceAccumulatorTable.keys();
                    // Running grand totals over the kept services. They are only added to in the
                    // non-averaging branch below. Here the elapsed limit defaults to 0 instead of
                    // the -1 sentinel, and it is only consulted when minElapsedTime was supplied.
                    long serviceCount=0, callCount=0, exceptionCount=0, ownElapsedMillis=0,
                         ownCPUNanos=0, withChildrenElapsedMillis=0, withChildrenCPUNanos=0,
                         elapsedTimeFilter=0; // only applied when minElapsedTime is given
                    if (null != minElapsedTime)
                    {
                        try
                        {
                            // A parse failure leaves the limit at 0 and adds validationMessage.
                            // Since minElapsedTime is still non-null, the checks below then
                            // compare against 0.
                            elapsedTimeFilter = 
                                elapsedTimeFormat.parse(minElapsedTime).getAsMilliseconds();
                        }
                        catch (Exception en)
                        {
                            IDataUtil.put(pipelineCsr, "validationMessage",
                                "Invalid duration format on value \'" + minElapsedTime +
                                "\'.\n Valid format is 'D HH:MM:SS.m'.");
                        }
                    }
                    // Here null itself means no exclusion; the check below tests for null
                    // directly.
                    RE[] patterns = null;
                    IData[] patternList = null;
                    if ((null != (patternList = IDataUtil.getIDataArray(pipelineCsr, "patternList"))) && 
                        (patternList.length > 0))
                    {
                        patterns = new RE[patternList.length];
                        IDataCursor patternCsr = null;
                        for (int j=0; j < patternList.length; j++)
                        {
                            patternCsr = patternList[j].getCursor();
                            patterns[j] = new RE(IDataUtil.getString(patternCsr, "pattern"));
                            patternCsr.destroy();
                        }
                    }
                    
                    int idx=0;
                    // Union of the user names of every kept service, used for UserCount in the
                    // grand totals.
                    java.util.HashSet allUserNames = new java.util.HashSet();
                    IData serviceAccumulator; IDataCursor serviceAccumulatorCsr;
                    long localOwnElapsedMillis;
                    boolean isReportable;
                    java.util.HashSet currentUserNames;
                    while (e.hasMoreElements())
                    {
                        // Enumeration order is the Hashtable's, so the output array is not sorted.
                        serviceAccumulator = (IData)serviceAccumulatorTable.get(e.nextElement());
                        serviceAccumulatorCsr = serviceAccumulator.getCursor();
                        localOwnElapsedMillis = ((Long)IDataUtil.get(serviceAccumulatorCsr, "OwnElapsedMillis")).longValue();
                        isReportable = true;
                        // The first check uses the summed own time. For example, 900 ms of own
                        // time over 3 calls passes a 500 ms filter at this point.
                        if (null != minElapsedTime)
                        {
                            if (localOwnElapsedMillis < elapsedTimeFilter)
                            {
                                isReportable = false;
                            }
                        }
                        
                        // The first matching pattern ends the loop. Services whose accumulator has
                        // no PackageName are handed null by the getString call.
                        if (isReportable && (null != patterns))
                        {
                            for (int j=0; j < patterns.length; j++)
                            {
                                if (patterns[j].match(IDataUtil.getString(serviceAccumulatorCsr, "PackageName")))
                                {
                                    isReportable = false;
                                    break;
                                }
                            }
                        }
                        
                        if (true == isReportable)
                        {
                            // Averaging divides the own and with-children times by CallCount,
                            // writing the results in place on the table entry, then re-checks the
                            // filter on the average. Continuing the example, 900/3 = 300 ms now
                            // fails the 500 ms filter. Integer division truncates, and a CallCount
                            // of zero throws ArithmeticException, reported as a ServiceException.
                            if (true == isAverageTimes)
                            {
                                // A second cursor on the same accumulator, destroyed right after
                                // the averaged values are written.
                                final IDataCursor avgCsr = serviceAccumulator.getCursor();
                                long callCount2 = ((Long)IDataUtil.get(avgCsr, "CallCount")).longValue();
                                localOwnElapsedMillis = localOwnElapsedMillis/callCount2;
                                if ((null != minElapsedTime) && (localOwnElapsedMillis < elapsedTimeFilter))
                                {
                                    isReportable = false;
                                }
                                else
                                {
                                    long ownCPUNanos2 = ((Long)IDataUtil.get(avgCsr, "OwnCPUNanos")).longValue();
                                    long withChildrenElapsedMillis2 = ((Long)IDataUtil.get(avgCsr, "WithChildrenElapsedMillis")).longValue();
                                    long withChildrenCPUNanos2 = ((Long)IDataUtil.get(avgCsr, "WithChildrenCPUNanos")).longValue();
                                    
                                    IDataUtil.put(avgCsr, "OwnElapsedMillis", new Long(localOwnElapsedMillis));
                                    IDataUtil.put(avgCsr, "OwnCPUNanos", new Long(ownCPUNanos2/callCount2));
                                    IDataUtil.put(avgCsr, "WithChildrenElapsedMillis", new Long(withChildrenElapsedMillis2/callCount2));
                                    IDataUtil.put(avgCsr, "WithChildrenCPUNanos", new Long(withChildrenCPUNanos2/callCount2));
                                }
                                avgCsr.destroy();
                            }
                            else
                            {
                                // In the non-averaging branch the raw sums of the kept services
                                // are added into the grand totals.
                                serviceCount++;
                                callCount += 
                                    ((Long)IDataUtil.get(serviceAccumulatorCsr, "CallCount")).longValue();
                                exceptionCount += 
                                    ((Long)IDataUtil.get(serviceAccumulatorCsr, "ExceptionCount")).longValue();
                                ownElapsedMillis += localOwnElapsedMillis;
                                ownCPUNanos += 
                                    ((Long)IDataUtil.get(serviceAccumulatorCsr, "OwnCPUNanos")).longValue();
                                withChildrenElapsedMillis += 
                                    ((Long)IDataUtil.get(serviceAccumulatorCsr, "WithChildrenElapsedMillis")).longValue();
                                withChildrenCPUNanos += 
                                    ((Long)IDataUtil.get(serviceAccumulatorCsr, "WithChildrenCPUNanos")).longValue();
                            }
                            // The averaged re-check may have cleared isReportable, so it is tested
                            // again before the entry is kept.
                            if (true == isReportable)
                            {
                                serviceAccumulators[idx++] = serviceAccumulator;
                            }
                        }
                        
                        if (isReportable)
                        {
                            // Only kept services turn their UserNames set into a String array and
                            // add the names to the union. Dropped entries keep their HashSet but
                            // are not output.
                            if (null != (currentUserNames =
                                (java.util.HashSet)IDataUtil.get(serviceAccumulatorCsr, "UserNames")))
                            {   
                                IDataUtil.put(serviceAccumulatorCsr, "UserNames", 
                                    (String[])currentUserNames.toArray(new String[0]));
                                allUserNames.addAll(currentUserNames);
                            }
                        }
                        serviceAccumulatorCsr.destroy();
                    }
                    
                    // Trims the unused tail. idx counts the kept entries, which were stored from
                    // index 0 in the same order they were found.
                    if (idx != serviceAccumulators.length)
                    {
                        IData[] serviceAccumulators2 = new IData[idx];
                        for (int y=0; y < idx; y++)
                        {
                            serviceAccumulators2[y] = serviceAccumulators[y];
                        }
                        serviceAccumulators = serviceAccumulators2;
                    }
                    
                    IData grandTotals = IDataFactory.create();
                    IDataCursor grandTotalsCsr = grandTotals.getCursor();
                    // ServiceCount counts kept services in the non-averaging branch only, while
                    // UserCount is the number of distinct names across the kept services.
                    IDataUtil.put(grandTotalsCsr, "ServiceCount", new Long(serviceCount));
                    IDataUtil.put(grandTotalsCsr, "UserCount", new Long(allUserNames.size()));
                    IDataUtil.put(grandTotalsCsr, "CallCount", new Long(callCount));
                    IDataUtil.put(grandTotalsCsr, "ExceptionCount", new Long(exceptionCount));
                    IDataUtil.put(grandTotalsCsr, "OwnElapsedMillis", new Long(ownElapsedMillis));
                    IDataUtil.put(grandTotalsCsr, "OwnCPUNanos", new Long(ownCPUNanos));
                    IDataUtil.put(grandTotalsCsr, "WithChildrenElapsedMillis", new Long(withChildrenElapsedMillis));
                    IDataUtil.put(grandTotalsCsr, "WithChildrenCPUNanos", new Long(withChildrenCPUNanos));
                    // Omitted when no kept service carried user names, rather than written as an
                    // empty array.
                    if (allUserNames.size() > 0)
                    {
                        IDataUtil.put(grandTotalsCsr, "UserNames", 
                             (String[])allUserNames.toArray(new String[0]));
                    }
                    grandTotalsCsr.destroy();
                    
                    IDataUtil.put(targetViewCsr, "ServiceAccumulators", serviceAccumulators);
                    IDataUtil.put(targetViewCsr, "GrandTotals", grandTotals);
                }
                targetViewCsr.destroy();
                rootCsr.destroy();
    
                IDataUtil.put(pipelineCsr, "targetView", targetView);
            }
        }
        catch (Throwable t)
        {
            throw new ServiceException(getErrorMessage(t));
        }
        finally
        {
            pipelineCsr.destroy();
        }
		// --- <<IS-END>> ---

                
	}



	public static final void viewPerUser (IData pipeline)
        throws ServiceException
	{
		// --- <<IS-START(viewPerUser)>> ---
        final IDataCursor pipelineCsr = pipeline.getCursor();
        // Groups top-level invocations by service and by user. The output has an AllUsers list of
        // service records, a PerUser list giving each user's service names, and grand totals. Only
        // invocations with no caller, with user names, and with a package that matches no pattern
        // are counted.
        IData root = IDataUtil.getIData(pipelineCsr, "source");
		try
        {
            if (null != root)
            {
                TimeFormat elapsedTimeFormat = new TimeFormat();
                String minElapsedTime = IDataUtil.getString(pipelineCsr, "minElapsedTime");
                boolean isAverageTimes = (new Boolean( IDataUtil.getString( pipelineCsr, "isAverageTimes")+"")).booleanValue();
                
                final IDataCursor rootCsr = root.getCursor();
                IData targetView = IDataFactory.create();
                final IDataCursor targetViewCsr = targetView.getCursor();
                IDataUtil.put(targetViewCsr, "SampleKey", IDataUtil.getString(rootCsr, "SampleKey"));
                IDataUtil.put(targetViewCsr, "ServerName", IDataUtil.getString(rootCsr, "ServerName"));
                IDataUtil.put(targetViewCsr, "SampleBeginTime", IDataUtil.get(rootCsr, "SampleBeginTime"));
                IDataUtil.put(targetViewCsr, "SampleEndTime", IDataUtil.get(rootCsr, "SampleEndTime"));
                IDataUtil.put(targetViewCsr, "MaxThreadCount", IDataUtil.get(rootCsr, "MaxThreadCount"));

                IData[] rootInvocations = null;
                if ((null != (rootInvocations = IDataUtil.getIDataArray(rootCsr, "RootInvocations"))) &&
                    (rootInvocations.length > 0))
                {
                    // Only the package exclusion applies to this view; the elapsed and averaging
                    // inputs read above are not consulted below.
                    RE[] patterns = NO_FILTER_PackageName;
                    IData[] patternList = null;
                    if ((null != (patternList = IDataUtil.getIDataArray(pipelineCsr, "patternList"))) && 
                        (patternList.length > 0))
                    {
                        patterns = new RE[patternList.length];
                        IDataCursor patternCsr = null;
                        for (int j=0; j < patternList.length; j++)
                        {
                            patternCsr = patternList[j].getCursor();
                            patterns[j] = new RE(IDataUtil.getString(patternCsr, "pattern"));
                            patternCsr.destroy();
                        }
                    }

                    // The analyzer is a non-static inner class, so it needs an enclosing instance,
                    // supplied by the shared _instance. One analyzer collects across all the root
                    // invocations of this call.
                    ViewPerUserAnalyzer analyzer = _instance.new ViewPerUserAnalyzer();
                    IDataCursor invocationCsr = null;
                    boolean isReportable;
                    for (int i=0; i < rootInvocations.length; i++)
                    {
                        // The three checks run in order, and each is skipped once an earlier one
                        // has cleared the flag.
                        isReportable = true;
                        invocationCsr = rootInvocations[i].getCursor();
                        if (isReportable)
                        {
                            // Invocations that record a caller are skipped, so only top-level
                            // calls are counted.
                            if (null != IDataUtil.getString(invocationCsr, "CallingServiceName"))
                            {
                                isReportable = false;
                            }
                        }
                        if (isReportable)
                        {
                            // populate iterates over the UserNames array, so invocations without
                            // one must be kept away from it.
                            if (null == IDataUtil.get(invocationCsr, "UserNames"))
                            {
                                isReportable = false;
                            }
                        }
                        if (isReportable)
                        {
                            String packageName = IDataUtil.getString(invocationCsr, "PackageName");
                            // The sentinel is null, so this reference test also protects the loop
                            // from a missing pattern array.
                            if (patterns != NO_FILTER_PackageName)
                            {
                                for (int j=0; (j < patterns.length) && isReportable; j++)
                                {
                                    if (patterns[j].match(packageName))
                                    {
                                        isReportable = false;
                                    }
                                }
                            }
                        }
                        // Released before populate, which opens its own cursor on the same
                        // invocation.
                        invocationCsr.destroy();
                        
                        if (isReportable)
                        {
                            analyzer.populate(rootInvocations[i]);
                        }
                    }
                    
                    // The AllUsers and PerUser keys are written only when at least one invocation
                    // was populated.
                    if (analyzer.isReportable())
                    {
                        Hashtable allUsersAccumTable = analyzer.getAllUsersAccumTable();
                        IData[] allUsersAccumulators = new IData[allUsersAccumTable.size()];
                        int idx=0;
                        Enumeration e = allUsersAccumTable.keys();
                        while (e.hasMoreElements())
                        {
                            allUsersAccumulators[idx++] = (IData)allUsersAccumTable.get(e.nextElement());
                        }
                        IDataUtil.put(targetViewCsr, "AllUsers", allUsersAccumulators);
                        
                        Hashtable perUserAccumTable = analyzer.getPerUserAccumTable();
                        IData[] perUserAccumulators = new IData[perUserAccumTable.size()];
                        idx=0;
                        e = perUserAccumTable.keys();
                        IDataCursor userCsr = null; IData user;
                        while (e.hasMoreElements())
                        {
                            // Each per-user record is copied into a new IData, so the output holds
                            // ServiceNames as a String array while the analyzer's record keeps its
                            // HashSet.
                            userCsr = ((IData)perUserAccumTable.get(e.nextElement())).getCursor();
                            user = IDataFactory.create();
                            IDataCursor userCsr2 = user.getCursor();
                            userCsr2.insertAfter("UserName", IDataUtil.get(userCsr, "UserName"));
                            userCsr2.insertAfter("ServiceNames", 
                                (String[])((java.util.HashSet)IDataUtil.get(userCsr, "ServiceNames")).toArray(new String[0]));
                            userCsr2.destroy();
                            userCsr.destroy();
                            perUserAccumulators[idx++] = user;
                        }
                        IDataUtil.put(targetViewCsr, "PerUser", perUserAccumulators);
                    }
                    
                    // Grand totals are written whenever root invocations exist, and are both zero
                    // when none passed the checks.
                    IData grandTotals = IDataFactory.create();
                    IDataCursor grandTotalsCsr = grandTotals.getCursor();
                    IDataUtil.put(grandTotalsCsr, "ServiceCount", new Long(analyzer.getTotalServiceCount()));
                    IDataUtil.put(grandTotalsCsr, "CallCount", new Long(analyzer.getTotalCallCount()));
                    grandTotalsCsr.destroy();
                    IDataUtil.put(targetViewCsr, "GrandTotals", grandTotals);
                }
                targetViewCsr.destroy();
                rootCsr.destroy();
    
                IDataUtil.put(pipelineCsr, "targetView", targetView);
            }
        }
        catch (Throwable t)
        {
            throw new ServiceException(getErrorMessage(t));
        }
        finally
        {
            pipelineCsr.destroy();
        }
		// --- <<IS-END>> ---

                
	}

	// --- <<IS-START-SHARED>> ---
    private static final RE[] NO_FILTER_PackageName = null;
    /**
     * Sentinels that mean no filter: a null pattern array and an elapsed limit of -1. They are
     * compared by reference and by value, so a parsed limit of 0 still filters, keeping times of
     * at least 0.
     */
    private static final long NO_FILTER_ElapsedTime = -1;
    
    /**
     * Copies a value only when the source holds a non-null one, so an absent source key leaves the
     * target key absent instead of mapped to null.
     */
    private static void putNotNull(IDataCursor targetCsr, String targetKey, IDataCursor sourceCsr, 
        String sourceKey)
    {
        Object value = IDataUtil.get(sourceCsr, sourceKey);
        if (null != value)
        {
            IDataUtil.put(targetCsr, targetKey, value);
        }
    }
    
    /**
     * Builds a one-off pipeline with the package name and the filter "ALL", invokes the listing
     * service, and copies its "services" array into a new Vector. A missing or empty array gives
     * an empty Vector. packageCoverage keeps the result as the mutable unused list of a package.
     */
    private static java.util.Vector getPackageServiceNames(String packageName)
        throws Exception
    {
        java.util.Vector allServices = new java.util.Vector();
        IData pipeline = IDataFactory.create();
        IDataCursor pipelineCsr = pipeline.getCursor();
        IDataUtil.put(pipelineCsr, "package", packageName);
        IDataUtil.put(pipelineCsr, "filter", "ALL");
        pipelineCsr.destroy();
        
        // Calls the listing service. Any failure propagates and reaches the caller as a
        // ServiceException.
        IData pipelineOut = Service.doInvoke("wia.util.list", "packageServices", pipeline);
        pipelineCsr = pipelineOut.getCursor();
        String[] someServices = IDataUtil.getStringArray(pipelineCsr, "services");
        pipelineCsr.destroy();
        // Guarding here means a listing with no services yields an empty, non-null Vector, which
        // packageCoverage relies on for its size check.
        if ((null != someServices) && (someServices.length > 0))
        {
            for (int i=0; i < someServices.length; i++)
            {
                allServices.add(someServices[i]);
            }
        }
        return allServices;
    }
    
    /**
     * Folds one invocation and, recursively, all of its children into accTable, keyed by service
     * name. Own time is derived by crediting each service with its full time, then debiting it for
     * every direct child's time. For example, a parent of 100 ms with children of 30 ms and 20 ms
     * ends with 50 ms own and 100 ms with-children. A null root adds nothing.
     */
    private static void populateServiceAccumulators(Hashtable accTable, 
        String callingServiceName, IData root)
    {
        if (null != root)
        {
            final IDataCursor rootCsr = root.getCursor();
            
            // Read before the table is updated, but only visited after this node and its caller's
            // debit are settled.
            IData[] childInvocations = IDataUtil.getIDataArray(rootCsr, "ChildInvocations");
            
            String serviceName = IDataUtil.getString(rootCsr, "ServiceName");
            Long callCount = (Long)IDataUtil.get(rootCsr, "CallCount");
            Long exceptionCount = (Long)IDataUtil.get(rootCsr, "ExceptionCount");
            Long elapsedMillis = (Long)IDataUtil.get(rootCsr, "ElapsedMillis");
            Long cpuNanos = (Long)IDataUtil.get(rootCsr, "CPUNanos");
            Long minElapsedMillis = (Long)IDataUtil.get(rootCsr, "MinElapsedMillis");
            Long maxElapsedMillis = (Long)IDataUtil.get(rootCsr, "MaxElapsedMillis");
            Long minCPUNanos = (Long)IDataUtil.get(rootCsr, "MinCPUNanos");
            Long maxCPUNanos = (Long)IDataUtil.get(rootCsr, "MaxCPUNanos");
            // Gives null for a missing or empty array; otherwise a set that drops repeated names.
            java.util.HashSet userNames = analyze.getManagedUserNames((String[])IDataUtil.get(rootCsr, "UserNames"));
            
            // The lookup is by service name only, so calls of the same service under different
            // parents merge into one entry.
            IData accum = (IData)accTable.get(serviceName);
            if (null != accum)
            {
                // accumulate values
                IDataCursor accumCsr = accum.getCursor();
                Long accCallCount = (Long)IDataUtil.get(accumCsr, "CallCount");
                Long accExceptionCount = (Long)IDataUtil.get(accumCsr, "ExceptionCount");
                Long accOwnElapsedMillis = (Long)IDataUtil.get(accumCsr, "OwnElapsedMillis");
                Long accOwnCPUNanos = (Long)IDataUtil.get(accumCsr, "OwnCPUNanos");
                Long accWithChildrenElapsedMillis = 
                    (Long)IDataUtil.get(accumCsr, "WithChildrenElapsedMillis");
                Long accWithChildrenCPUNanos = 
                    (Long)IDataUtil.get(accumCsr, "WithChildrenCPUNanos");
                Long accWithChildrenElapsedMillisMin = 
                    (Long)IDataUtil.get(accumCsr, "WithChildrenElapsedMillisMin");
                Long accWithChildrenElapsedMillisMax = 
                    (Long)IDataUtil.get(accumCsr, "WithChildrenElapsedMillisMax");
                Long accWithChildrenCPUNanosMin = (Long)IDataUtil.get(accumCsr, "WithChildrenCPUNanosMin");
                Long accWithChildrenCPUNanosMax = 
                    (Long)IDataUtil.get(accumCsr, "WithChildrenCPUNanosMax");
                java.util.HashSet accUserNames = (java.util.HashSet)IDataUtil.get(accumCsr, "UserNames");
                
                // Both the own and the with-children totals grow by the full elapsed and CPU
                // figures. The own figures are reduced later, when this service's children are
                // visited.
                IDataUtil.put(accumCsr, "CallCount", new Long(callCount.longValue()+accCallCount.longValue()));
                IDataUtil.put(accumCsr, "ExceptionCount", 
                    new Long(exceptionCount.longValue()+accExceptionCount.longValue()));
                IDataUtil.put(accumCsr, "WithChildrenElapsedMillis", 
                    new Long(elapsedMillis.longValue()+accWithChildrenElapsedMillis.longValue()));
                IDataUtil.put(accumCsr, "OwnElapsedMillis", 
                    new Long(elapsedMillis.longValue()+accOwnElapsedMillis.longValue()));
                IDataUtil.put(accumCsr, "WithChildrenCPUNanos", 
                    new Long(cpuNanos.longValue()+accWithChildrenCPUNanos.longValue()));
                IDataUtil.put(accumCsr, "OwnCPUNanos", 
                    new Long(cpuNanos.longValue()+accOwnCPUNanos.longValue()));
                
                // set minima, maxima if necessary
                if (minElapsedMillis < accWithChildrenElapsedMillisMin)
                {
                    // These comparisons unbox the Long values, so each invocation and each
                    // accumulator must carry MinElapsedMillis, MaxElapsedMillis, MinCPUNanos and
                    // MaxCPUNanos. A missing one throws NullPointerException.
                    IDataUtil.put(accumCsr, "WithChildrenElapsedMillisMin", new Long(minElapsedMillis.longValue()));
                }
                if (maxElapsedMillis > accWithChildrenElapsedMillisMax)
                {
                    IDataUtil.put(accumCsr, "WithChildrenElapsedMillisMax", new Long(maxElapsedMillis.longValue()));
                }
                if (minCPUNanos < accWithChildrenCPUNanosMin)
                {
                    IDataUtil.put(accumCsr, "WithChildrenCPUNanosMin", new Long(minCPUNanos.longValue()));
                }
                if (maxCPUNanos > accWithChildrenCPUNanosMax)
                {
                    IDataUtil.put(accumCsr, "WithChildrenCPUNanosMax", new Long(maxCPUNanos.longValue()));
                }
                
                // append any new user names to the list
                if (null != userNames)
                {
                    // The existing set is extended in place, or created when the first sighting
                    // had no names.
                    IDataUtil.put(accumCsr, "UserNames", 
                        getManagedUserNames(accUserNames, userNames));
                }
                
                accumCsr.destroy();
            }
            else
            {
                // no previous entry, create and populate map
                accum = IDataFactory.create();
                // A first sighting copies the invocation's figures as both own and with-children
                // values, and its minima and maxima as the starting extremes.
                IDataCursor accumCsr = accum.getCursor();
                IDataUtil.put(accumCsr, "PackageName", IDataUtil.get(rootCsr, "PackageName"));
                IDataUtil.put(accumCsr, "ServiceName", IDataUtil.get(rootCsr, "ServiceName"));
                IDataUtil.put(accumCsr, "CallCount", callCount);
                IDataUtil.put(accumCsr, "ExceptionCount", exceptionCount);
                IDataUtil.put(accumCsr, "OwnElapsedMillis", elapsedMillis);
                IDataUtil.put(accumCsr, "OwnCPUNanos", cpuNanos);
                IDataUtil.put(accumCsr, "WithChildrenElapsedMillis", elapsedMillis);
                IDataUtil.put(accumCsr, "WithChildrenCPUNanos", cpuNanos);
                IDataUtil.put(accumCsr, "WithChildrenElapsedMillisMin", minElapsedMillis);
                IDataUtil.put(accumCsr, "WithChildrenElapsedMillisMax", maxElapsedMillis);
                IDataUtil.put(accumCsr, "WithChildrenCPUNanosMin", minCPUNanos);
                IDataUtil.put(accumCsr, "WithChildrenCPUNanosMax", maxCPUNanos);
                // The caller is recorded from the first sighting only; later sightings under other
                // callers do not change it.
                if (null != callingServiceName)
                {
                    IDataUtil.put(accumCsr, "CallingServiceName", callingServiceName);
                }
                // Stored only when the key exists. An empty array gave a null set, so the stored
                // value may be null until a later sighting merges names into it.
                if (rootCsr.first("UserNames"))
                {
                    IDataUtil.put(accumCsr, "UserNames", userNames);
                }
                // ServiceType and IsUnlicensed are copied under their own keys, and only when the
                // invocation has them.
                if (rootCsr.first("ServiceType"))
                {
                    IDataUtil.put(accumCsr, rootCsr.getKey(), rootCsr.getValue());
                }
                if (rootCsr.first("IsUnlicensed"))
                {
                    IDataUtil.put(accumCsr, rootCsr.getKey(), rootCsr.getValue());
                }
                // The entry must be in the table before the children are visited, because each
                // child debits its time from the caller entry found by name.
                accTable.put(serviceName, accum);
                
                accumCsr.destroy();
            }
            
            // subtract this child's times from the calling service's own times
            if (null != callingServiceName)
            {
                // Debits this child's elapsed and CPU from the caller's own totals. The caller
                // entry always exists, since it was inserted before its children were visited.
                // Because entries merge by name, the debit lands on the merged caller record.
                IDataCursor accumCsr = ((IData)accTable.get(callingServiceName)).getCursor();
                Long ownElapsedMillis = (Long)IDataUtil.get(accumCsr, "OwnElapsedMillis");
                Long ownCPUNanos = (Long)IDataUtil.get(accumCsr, "OwnCPUNanos");
                IDataUtil.put(accumCsr, "OwnElapsedMillis", 
                    new Long(ownElapsedMillis.longValue()-elapsedMillis.longValue()));
                IDataUtil.put(accumCsr, "OwnCPUNanos", 
                    new Long(ownCPUNanos.longValue()-cpuNanos.longValue()));
                accumCsr.destroy();
            }
            
            // Recursion depth follows the depth of the invocation tree.
            if (null != childInvocations)
            {
                for (int i=0; i < childInvocations.length; i++)
                {
                    populateServiceAccumulators(accTable, serviceName, childInvocations[i]);
                }
            }
            rootCsr.destroy(); 
        }
    }
    
    /**
     * Marks services as used from a flat statistics list. Each entry is matched to a package
     * record by its PackageName, and entries for untracked packages are skipped. A name missing
     * from the listing is still added to used, and the remove call then leaves unused unchanged.
     */
    private static void populateCoverageFromStats(Hashtable packageCoverageTable,
        IData[] serviceStats)
    {
        if (null != serviceStats)
        {
            IDataCursor serviceStatistic = null;
            IData root = null;
            for (int i=0; i < serviceStats.length; i++)
            {
                serviceStatistic = serviceStats[i].getCursor();
                root = (IData)packageCoverageTable.get(IDataUtil.getString(serviceStatistic, "PackageName"));
                if (null != root)
                {
                    String serviceName = IDataUtil.getString(serviceStatistic, "ServiceName");
                    IDataCursor rootCsr = root.getCursor();
                    Vector usedServices = (Vector)IDataUtil.get(rootCsr, "UsedServicesList");
                    Vector unusedServices = (Vector)IDataUtil.get(rootCsr, "UnusedServicesList");
                    // The contains check stops duplicates, so a service listed twice in the
                    // statistics counts once.
                    if (!usedServices.contains(serviceName))
                    {
                        usedServices.add(serviceName);
                        unusedServices.remove(serviceName);
                    }
                    rootCsr.destroy();
                }   
                serviceStatistic.destroy();
            }       
        }
    }
    
    /**
     * Marks each service met in an invocation tree as used in its package record. The walk
     * continues into children even when this node's package is untracked, since children may
     * belong to tracked packages.
     */
    private static void populateCodeCoverage(Hashtable packageCoverageTable,
        IData root)
    {
        if (null != root)
        {
            IDataCursor rootCsr = root.getCursor();
            IData packageCoverage = (IData)packageCoverageTable.get(IDataUtil.getString(rootCsr,
                "PackageName"));
            if (null != packageCoverage)
            {
                // update coverage record
                String serviceName = IDataUtil.getString(rootCsr, "ServiceName");
                IDataCursor packageCoverageCsr = packageCoverage.getCursor();
                Vector usedServices = (Vector)IDataUtil.get(packageCoverageCsr, "UsedServicesList");
                Vector unusedServices = (Vector)IDataUtil.get(packageCoverageCsr, "UnusedServicesList");
                // A service seen at several depths is added to used only the first time.
                if (!usedServices.contains(serviceName))
                {
                    usedServices.add(serviceName);
                    unusedServices.remove(serviceName);
                }
                
                packageCoverageCsr.destroy();
            }
            
            // recursively walk through any child invocations, populating the package coverage table
            IData[] childInvocations = IDataUtil.getIDataArray(rootCsr, "ChildInvocations");
            // Leaf invocations have no ChildInvocations key and end the recursion here.
            if (null != childInvocations)
            {
                for (int i=0; i < childInvocations.length; i++)
                {
                    populateCodeCoverage(packageCoverageTable, childInvocations[i]);
                }
            }
            rootCsr.destroy();
        }
    }
    
    /**
     * Copies one invocation tree into report records that add own times and, given a call stack,
     * on-stack marks. Filters apply to the node passed in; children are always copied unfiltered.
     * The result is null when the root is null or the node fails a filter. callingServicesLevel is
     * the index in callingServices matched against this node, and intervalEndTime is the sample
     * end used for running time.
     */
    private static IData getBrowseSnapshotAccumulators(IData root, RE[] patterns,
        long elapsedTimeFilter, IData[] callingServices, int callingServicesLevel, long intervalEndTime,
        boolean isAverageTimes)
    {
        IData accum = null;
        boolean isReportable = false;
        if (null != root)
        {
            final IDataCursor rootCsr = root.getCursor();
            
            isReportable = true;
            String packageName = IDataUtil.getString(rootCsr, "PackageName");
            
            if (isReportable)
            {
                // The loop stops at the first matching pattern.
                if (patterns != NO_FILTER_PackageName)
                {
                    isReportable = true;
                    for (int j=0; (j < patterns.length) && isReportable; j++)
                    {
                        if (patterns[j].match(packageName))
                        {
                            isReportable = false;
                        }
                    }
                }
            }
            
            if (isReportable)
            {
                // ElapsedMillis must be present on each copied node, since it is unboxed below.
                Long elapsedMillis = (Long)IDataUtil.get(rootCsr, "ElapsedMillis");

                if (isReportable)
                {
                    // The filter compares the total elapsed time, because averaging happens only
                    // after this check.
                    if (elapsedTimeFilter != NO_FILTER_ElapsedTime)
                    {
                        isReportable = (elapsedMillis.longValue() >= elapsedTimeFilter);
                    }
                }
                
                if (isReportable)
                {
                    Long cpuNanos = (Long)IDataUtil.get(rootCsr, "CPUNanos");
                    // Averaging divides by the node's own CallCount before own time is derived.
                    // Children are averaged by their own counts too. For example, 100 ms over 4
                    // calls gives 25 ms; with one child averaging 10 ms, own time becomes 15 ms.
                    if (isAverageTimes)
                    {
                        long callCount = ((Long)IDataUtil.get(rootCsr, "CallCount")).longValue();
                        elapsedMillis = new Long(elapsedMillis.longValue()/callCount);
                        cpuNanos = new Long(cpuNanos.longValue()/callCount);
                    }

                    long childInvocationsElapsedMillis = 0;
                    long childInvocationsCPUNanos = 0;
                    IData[] childInvocations = IDataUtil.getIDataArray(rootCsr, "ChildInvocations");
                    
                    // set array of children accumulators and grand totals
                    IData[] childInvocationsAccums = null;
                    IDataCursor childInvocationsAccumsCsr = null;
                    // Children's with-children times are summed here so this node's own time can
                    // be derived from them.
                    if ((null != childInvocations) && (childInvocations.length > 0))
                    {
                        childInvocationsAccums = new IData[childInvocations.length];
                        for (int y=0; y < childInvocations.length; y++)
                        {
                            // Children get the no-filter sentinels and the next stack level, so
                            // each returns a record unless the child itself is null. A null entry
                            // in ChildInvocations would fail on the getCursor call that follows.
                            childInvocationsAccums[y] = getBrowseSnapshotAccumulators(
                                childInvocations[y], NO_FILTER_PackageName, NO_FILTER_ElapsedTime,
                                callingServices, callingServicesLevel+1, intervalEndTime, isAverageTimes);
                            childInvocationsAccumsCsr = childInvocationsAccums[y].getCursor();
                            childInvocationsElapsedMillis += 
                                ((Long)IDataUtil.get(childInvocationsAccumsCsr, "WithChildrenElapsedMillis")).longValue();
                            childInvocationsCPUNanos +=
                                ((Long)IDataUtil.get(childInvocationsAccumsCsr, "WithChildrenCPUNanos")).longValue();
                            childInvocationsAccumsCsr.destroy();
                        }
                    }
                    
                    accum = IDataFactory.create();
                    IDataCursor accumCsr = accum.getCursor();
                    
                    IDataUtil.put(accumCsr, "PackageName", packageName);
                    IDataUtil.put(accumCsr, "ServiceName", IDataUtil.getString(rootCsr, "ServiceName"));
                    IDataUtil.put(accumCsr, "ServiceType", IDataUtil.getString(rootCsr, "ServiceType"));
                    IDataUtil.put(accumCsr, "CallCount", IDataUtil.get(rootCsr, "CallCount"));
                    IDataUtil.put(accumCsr, "ExceptionCount", IDataUtil.get(rootCsr, "ExceptionCount"));
                    analyze.putNotNull(accumCsr, "CallingServiceName", rootCsr, "CallingServiceName");
                    analyze.putNotNull(accumCsr, "WithChildrenElapsedMillisMin", rootCsr, "MinElapsedMillis");
                    analyze.putNotNull(accumCsr, "WithChildrenElapsedMillisMax", rootCsr, "MaxElapsedMillis");
                    analyze.putNotNull(accumCsr, "WithChildrenCPUNanosMin", rootCsr, "MinCPUNanos");
                    analyze.putNotNull(accumCsr, "WithChildrenCPUNanosMax", rootCsr, "MaxCPUNanos");
                    analyze.putNotNull(accumCsr, "IsUnlicensed", rootCsr, "IsUnlicensed");
                    analyze.putNotNull(accumCsr, "AggregatedCount", rootCsr, "AggregatedCount");
                    // Clamped at zero, so children that report more time than the parent give 0
                    // rather than a negative own time. For example, 50 ms with children totalling
                    // 60 ms gives 0.
                    IDataUtil.put(accumCsr, "OwnElapsedMillis", 
                        new Long(Math.max((elapsedMillis.longValue()-childInvocationsElapsedMillis), 0)));
                    IDataUtil.put(accumCsr, "OwnCPUNanos", 
                        new Long(Math.max((cpuNanos.longValue()-childInvocationsCPUNanos), 0)));
                    // With-children values are the possibly averaged totals of this node, and the
                    // parent sums them for its own derivation.
                    IDataUtil.put(accumCsr, "WithChildrenElapsedMillis", elapsedMillis);
                    IDataUtil.put(accumCsr, "WithChildrenCPUNanos", cpuNanos);
                    
                    // A node at depth d is compared with CallStack[d]. The root is level 0, so
                    // marking only applies while the depth stays within the stack length.
                    if ((null != callingServices) && 
                        (callingServices.length >= callingServicesLevel + 1) &&
                        (null != callingServices[callingServicesLevel]))
                    {
                        IDataCursor callingServicesCsr = callingServices[callingServicesLevel].getCursor();
                        String callingServiceName2 = IDataUtil.getString(callingServicesCsr, "ServiceName");
                        // IsOnStack is written for every node in range, true or false, while
                        // IsAtTopOfStack and RunningElapsedMillis are written only on a match.
                        boolean isThisInStack = IDataUtil.getString(rootCsr, "ServiceName").equals(callingServiceName2);
                        IDataUtil.put(accumCsr, "IsOnStack", new Boolean(isThisInStack));
                        if (isThisInStack)
                        {
                            // The last stack index marks the service currently running in the
                            // thread.
                            if (callingServicesLevel == (callingServices.length-1))
                            {
                                IDataUtil.put(accumCsr, "IsAtTopOfStack", new Boolean(true));
                            }
                            Date serviceBeginTime = (Date)IDataUtil.get(callingServicesCsr, "BeginTime");
                            if (null != serviceBeginTime)
                            {
                                // Time the service has been running at the sample end. For
                                // example, an end of 10:00:05.000 and a BeginTime of 10:00:00.000
                                // give 5000 ms.
                                Long runningElapsedMillis = new Long(intervalEndTime-serviceBeginTime.getTime());
                                IDataUtil.put(accumCsr, "RunningElapsedMillis", runningElapsedMillis);
                            }
                        }
                        callingServicesCsr.destroy();
                    }
                    
                    // The value is copied as the source holds it, without merging or conversion.
                    analyze.putNotNull(accumCsr, "UserNames", rootCsr, "UserNames");
                    
                    if (null != childInvocationsAccums)
                    {
                        // Leaves get no ChildInvocations key rather than an empty array.
                        IDataUtil.put(accumCsr, "ChildInvocations", childInvocationsAccums);
                    }
                    accumCsr.destroy();
                }
            }
            rootCsr.destroy();
        }
        return accum;
    }
    
    /**
     * Turns one thread record into a report record, or returns null. A thread is dropped if it has
     * no RootInvocation, if its root package matches a pattern, or, when a time limit is set, if
     * its root service has run for less than the limit. Kept threads carry their name, last-event
     * fields, an optional ThreadInfo, and the root tree marked against the thread's CallStack.
     */
    private static IData getBrowseThreadDumpAccumulators(IData rootThread, RE[] patterns,
        long elapsedTimeFilter, long intervalEndTime)
    {
        IData reportable = null;
        boolean isReportable = false;
        if (null != rootThread)
        {
            final IDataCursor threadCsr = rootThread.getCursor();
            IData root = null;
            
            isReportable = true;
            // A thread with no root invocation is never reported.
            if ((null == (root = IDataUtil.getIData(threadCsr, "RootInvocation"))))
            {
                isReportable = false;
            }

            String packageName = null;
            if (isReportable)
            {
                final IDataCursor rootCsr = root.getCursor();
                packageName = IDataUtil.getString(rootCsr, "PackageName");

                if (isReportable)
                {
                    // The pattern test runs against the root invocation's package only.
                    if (patterns != NO_FILTER_PackageName)
                    {
                        isReportable = true;
                        for (int j=0; (j < patterns.length) && isReportable; j++)
                        {
                            if (patterns[j].match(packageName))
                            {
                                isReportable = false;
                            }
                        }
                    }
                }
                
                // Read outside the filter checks because the tree copy below also needs it for
                // on-stack marking.
                IData[] callingServices = IDataUtil.getIDataArray(threadCsr, "CallStack");
    
                if (isReportable)
                {
                    if (elapsedTimeFilter != NO_FILTER_ElapsedTime)
                    {
                        // When a limit is set, the thread needs a call stack whose first entry is
                        // the root service and carries a BeginTime; otherwise the thread is
                        // dropped.
                        isReportable = analyze.isReportable(rootCsr, callingServices, elapsedTimeFilter, 
                        intervalEndTime);
                    }
                }
                rootCsr.destroy();
                
                if (true == isReportable)
                {
                    reportable = IDataFactory.create();
                    IDataCursor reportableCsr = reportable.getCursor();
                    IDataUtil.put(reportableCsr, "Name", IDataUtil.get(threadCsr, "Name"));
                    IDataUtil.put(reportableCsr, "LastEventBeginTime", IDataUtil.get(threadCsr, "LastEventBeginTime"));
                    IDataUtil.put(reportableCsr, "LastEventBeginCPUNanos", IDataUtil.get(threadCsr, "LastEventBeginCPUNanos"));
                    // The tree is copied unfiltered, without averaging, and starting at stack
                    // level 0, so the root is compared with CallStack[0].
                    IData rootInvocation = getBrowseSnapshotAccumulators(root, NO_FILTER_PackageName, NO_FILTER_ElapsedTime, 
                        callingServices, 0, intervalEndTime, false);
                    if (null != rootInvocation)
                    {
                        IDataUtil.put(reportableCsr, "RootInvocation", rootInvocation);
                    }
                    
                    // ThreadInfo is copied only when the thread has it, placed after the fields
                    // written above.
                    if (threadCsr.first("ThreadInfo"))
                    {
                        reportableCsr.insertAfter("ThreadInfo", threadCsr.getValue());
                    }
                    reportableCsr.destroy();
                }
            }
            threadCsr.destroy();
        }
        return reportable;
    }
    
    /**
     * Decides whether a thread's root service has run long enough. It needs the first CallStack
     * entry to name the same service as the root and to carry a BeginTime; any missing piece gives
     * false. For example, with a 3000 ms limit and 5000 ms of running time, the result is true.
     */
    private static boolean isReportable(IDataCursor rootCsr, IData[] callingServices,
        long elapsedTimeFilter, long intervalEndTime)
    {
        boolean isReportable = false;
        if (null != rootCsr)
        {
            if (null != callingServices)
            {
                if (callingServices.length > 0)
                {
                    IDataCursor callingServicesCsr = callingServices[0].getCursor();
                    String callingServiceName = IDataUtil.getString(callingServicesCsr, "ServiceName");
                    String rootServiceName = IDataUtil.getString(rootCsr, "ServiceName");
                    if (rootServiceName.equals(callingServiceName))
                    {
                        Date serviceBeginTime = (Date)IDataUtil.get(callingServicesCsr, "BeginTime");
                        if (null != serviceBeginTime)
                        {
                            // Measured up to the sample end rather than to the current clock, so
                            // results stay the same for a stored sample.
                            long runningElapsedMillis = intervalEndTime - serviceBeginTime.getTime();
                            isReportable = (runningElapsedMillis >= elapsedTimeFilter);
                        }
                    }
                    callingServicesCsr.destroy();
                }
            }
        }
        return isReportable;
    }
    
    /**
     * Every public service passes its caught Throwable here, so the ServiceException message is
     * never null.
     */
    private static String getErrorMessage(Throwable t)
    {
        String errorMessage = t.getMessage();
        // fall back to the class name when the throwable carries no message
        if (null == errorMessage)
        {
            errorMessage = t.getClass().getName();
        }
        return errorMessage;
    }
	
	/**
	 * Turns an array into a set that drops repeated names; for example, {"a","a","b"} gives a set
	 * of 2. A null or empty array returns null instead of an empty set.
	 */
	private static java.util.HashSet getManagedUserNames(String[] userNames)
	{
	    java.util.HashSet set = null;
	    if ((null != userNames) && (userNames.length > 0))
	    {
	        set = new java.util.HashSet();
	        for (int i=0; i < userNames.length; i++)
	        {
	            set.add(userNames[i]);
	        }
	    }
	    return set;
	}
	
	/**
	 * Adds every name of newSet into existingSet in place and returns it, or into a new set when
	 * existingSet is null. newSet must not be null, which the only caller checks before calling.
	 */
	private static java.util.HashSet getManagedUserNames(java.util.HashSet existingSet, java.util.HashSet newSet)
	{
	    java.util.HashSet set = existingSet;
	    if (null == set)
	    {
	        set = new java.util.HashSet();
	    }
        set.addAll(newSet);
	    return set;
	}
	
    /**
     * Collects the top-level invocations passed by viewPerUser in two tables plus a running call
     * count. Its state lasts across populate calls, and viewPerUser reads the tables once all
     * invocations are in.
     */
    private class ViewPerUserAnalyzer
    {
        /**
         * Keyed by service name; each value holds the package, service, call count and user names
         * of the last invocation populated for that service.
         */
        private Hashtable mAllUsersAccumTable;
        /**
         * Keyed by user name; each value holds the user's name and a HashSet of the services that
         * user called.
         */
        private Hashtable mPerUserAccumTable;


        /**
         * Both tables start empty, so isReportable is false until populate has run at least once.
         */
        public ViewPerUserAnalyzer()
        {
            mAllUsersAccumTable = new Hashtable();
            mPerUserAccumTable = new Hashtable();
        }
        
        /**
         * Adds one top-level invocation to both tables and to the running call count. UserNames
         * must be a non-null array and CallCount a non-null Long, which viewPerUser ensures for
         * UserNames only.
         */
        public void populate(IData root)
        {
            final IDataCursor rootCsr = root.getCursor();
            String packageName = (String)IDataUtil.get(rootCsr, "PackageName");
            String serviceName = (String)IDataUtil.get(rootCsr, "ServiceName");
            Long callCount = (Long)IDataUtil.get(rootCsr, "CallCount");
            String[] userNames = (String[])IDataUtil.get(rootCsr, "UserNames");
            
            // Every populated invocation adds to the total, even when its service replaces an
            // earlier entry below.
            mTotalCallCount += callCount.longValue();
            
            IData allUsersAccum = IDataFactory.create();
            IDataCursor allUsersAccumCsr = allUsersAccum.getCursor();
            IDataUtil.put(allUsersAccumCsr, "PackageName", packageName);
            IDataUtil.put(allUsersAccumCsr, "ServiceName", serviceName);
            IDataUtil.put(allUsersAccumCsr, "CallCount", callCount);
            IDataUtil.put(allUsersAccumCsr, "UserNames", userNames);
            allUsersAccumCsr.destroy();
            
            // put replaces any earlier entry for the same service. For example, two invocations of
            // one service with counts 3 and 5 leave an entry showing 5, a total call count of 8
            // and a service count of 1.
            mAllUsersAccumTable.put(serviceName, allUsersAccum);
            
            // An empty UserNames array adds nothing to the per-user table.
            for (int i=0; i < userNames.length; i++)
            {
                String userName = userNames[i];
                java.util.HashSet serviceNames = null;
                IData perUserAccum = null;
                boolean isNew = (null == (perUserAccum = 
                    (IData)mPerUserAccumTable.get(userName)));
                // A new user gets a fresh record and an empty set; an existing user's set is
                // fetched and extended.
                if (isNew)
                {
                    perUserAccum = IDataFactory.create();
                }
                IDataCursor perUserAccumCsr = perUserAccum.getCursor();
                if (isNew)
                {
                    IDataUtil.put(perUserAccumCsr, "UserName", userName);
                    serviceNames = new java.util.HashSet();
                }
                else
                {
                    serviceNames = 
                        (java.util.HashSet)IDataUtil.get(perUserAccumCsr, "ServiceNames");
                }
                // The set drops repeats, so a user calling the same service in several invocations
                // lists it once.
                serviceNames.add(serviceName);
                IDataUtil.put(perUserAccumCsr, "ServiceNames", serviceNames);
                perUserAccumCsr.destroy();
                
                // Storing again is needed for new users; for existing users it puts back the same
                // record.
                mPerUserAccumTable.put(userName, perUserAccum);
            }
            
            rootCsr.destroy();
        }
        
        public Hashtable getAllUsersAccumTable()
        {
            return mAllUsersAccumTable;
        }
        
        public Hashtable getPerUserAccumTable()
        {
            return mPerUserAccumTable;
        }
        
        /**
         * Sum of the CallCount of every populated invocation.
         */
        private long mTotalCallCount=0;
        public long getTotalCallCount()
        {
            return mTotalCallCount;
        }
        
        /**
         * Counts distinct service names, since later invocations of a service replace its entry
         * instead of adding one.
         */
        public long getTotalServiceCount()
        {
            // the all-users table is keyed by service name
            return mAllUsersAccumTable.size();
        }
        
        /**
         * True once at least one invocation has been populated.
         */
        public boolean isReportable()
        {
            return ((null != mAllUsersAccumTable) && (mAllUsersAccumTable.size() > 0));
        }
    }
	// --- <<IS-END-SHARED>> ---
}
