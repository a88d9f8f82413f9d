/*
 * Runs the `wia.pub.issprofiler.analyze` services against one snapshot and checks the views they
 * produce. `startServer` loads the snapshot into `sTarget` once, and every test reads it, so it
 * must run first. `view` puts `sTarget` in as `source`, adds the test's key and value pairs, and
 * returns the `targetView` output. The tests cover top-level call filtering, time averaging,
 * running-thread stacks, package coverage, and per-service and per-user totals.
 */
package wia.pub.issprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.data.IData;

import java.util.Arrays;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import wia.issprofiler.Fixtures;

public class AnalyzeTest
{
    private static IData sTarget;

    @BeforeClass
    public static void startServer() throws Exception
    {
        Fixtures.startServer(AnalyzeTest.class);
        sTarget = Fixtures.target("/snapshot.xml");
    }

    private static IData view(String service, Object... more) throws Exception
    {
        // `copyOf` pads with nulls up to the full length, and `arraycopy` then fills slots from
        // index 2. For example, `more` = `{"minElapsedTime", "1.000"}` becomes `{"source",
        // sTarget, "minElapsedTime", "1.000"}`.
        Object[] input = Arrays.copyOf(new Object[] {"source", sTarget}, more.length + 2);

        System.arraycopy(more, 0, input, 2, more.length);
        return (IData)get(invoke("wia.pub.issprofiler.analyze:" + service, document(input)), "targetView");
    }

    private static IData[] excluding(String pattern)
    {
        // Builds a list with one exclusion entry; the patterns used here are anchored, so
        // `^Orders$` matches only the exact text `Orders`.
        return new IData[] {document("key", "#1", "pattern", pattern)};
    }

    @Test
    public void browseSnapshotFiltersTopLevelInvocationsAndAveragesTimes() throws Exception
    {
        // `1.000` is one second in the short `S.m` form of a duration.
        IData[] roots = (IData[])get(view("browseSnapshot", "minElapsedTime", "1.000"), "RootInvocations");

        // Only one top-level invocation reaches one second; it owns 1500 ms and has two child
        // invocations.
        assertEquals(1, roots.length);
        assertEquals(Long.valueOf(1500), get(roots[0], "OwnElapsedMillis"));
        assertEquals(2, ((IData[])get(roots[0], "ChildInvocations")).length);
        // Excluding `Orders` leaves 3 of the 5 top-level invocations that come back unfiltered
        // below.
        assertEquals(3, ((IData[])get(view("browseSnapshot", "patternList", excluding("^Orders$")), "RootInvocations")).length);

        roots = (IData[])get(view("browseSnapshot", "isAverageTimes", "true"), "RootInvocations");
        // 500 and 150 are one tenth of the 5000 and 1500 ms that `viewPerService` reports for
        // `orders.flow:submit`, the 10 calls of its CSV row.
        assertEquals(Long.valueOf(500), get(roots[0], "WithChildrenElapsedMillis"));
        assertEquals(Long.valueOf(150), get(roots[0], "OwnElapsedMillis"));

        // The pipeline is kept because `invoke` writes the outputs into the document it is given,
        // where they are read afterwards.
        IData pipeline = document("source", sTarget, "minElapsedTime", "1 second");

        invoke("wia.pub.issprofiler.analyze:browseSnapshot", pipeline);
        // An unreadable duration gives a `validationMessage` instead of an exception, and no time
        // filter is applied, so all 5 roots come back.
        assertEquals("Invalid duration format on value '1 second'.\n Valid format is 'D HH:MM:SS.m'.",
            get(pipeline, "validationMessage"));
        assertEquals(5, ((IData[])get((IData)get(pipeline, "targetView"), "RootInvocations")).length);
    }

    /**
     * Builds an invocation node with one call and zero times. `copyOf` with `IData[].class` turns
     * the varargs `Object[]` into the `IData[]` the child list needs.
     */
    private static IData invocation(String pkg, String service, Object... children)
    {
        return document("PackageName", pkg, "ServiceName", service, "CallCount", 1L, "ElapsedMillis", 0L, "CPUNanos", 0L,
            "ChildInvocations", Arrays.copyOf(children, children.length, IData[].class));
    }

    @Test
    public void browseRunningServicesMarksTheCallStackAndFiltersByRunningTime() throws Exception
    {
        // All begin times below are set relative to this sample end time.
        long end = 1796119200000L;
        // The `slow` stack starts 5000 ms before the end, and its top frame starts 1000 ms before
        // it.
        IData slow = document("Name", "worker-1", "LastEventBeginTime", new Date(end - 1000), "LastEventBeginCPUNanos", 5L,
            "CallStack", new IData[] {document("ServiceName", "orders.flow:submit", "BeginTime", new Date(end - 5000)),
                document("ServiceName", "orders.db:insert", "BeginTime", new Date(end - 1000))},
            "RootInvocation", invocation("Orders", "orders.flow:submit", invocation("Orders", "orders.db:insert")),
            "ThreadInfo", "at orders.db.insert");
        // The `quick` thread's only frame began 200 ms before the end, well under the two-second
        // filter.
        IData quick = document("Name", "worker-2", "CallStack",
            new IData[] {document("ServiceName", "orders.flow:status", "BeginTime", new Date(end - 200))},
            "RootInvocation", invocation("Orders", "orders.flow:status"));
        // `2.0` means two seconds, so `slow` (5000 ms) passes the filter and `quick` (200 ms) does
        // not.
        IData pipeline = document("source", document("SampleEndTime", new Date(end), "RunningThreads", new IData[] {slow, quick}),
            "minElapsedTime", "2.0");

        invoke("wia.pub.issprofiler.analyze:browseRunningServices", pipeline);

        IData[] threads = (IData[])get((IData)get(pipeline, "targetView"), "RunningThreads");

        assertEquals(1, threads.length);
        assertEquals("worker-1", get(threads[0], "Name"));
        assertEquals("at orders.db.insert", get(threads[0], "ThreadInfo"));

        IData root = (IData)get(threads[0], "RootInvocation");
        IData top = ((IData[])get(root, "ChildInvocations"))[0];

        // The root is on the stack but not at its top; its running time is end minus its
        // `BeginTime`, `end - (end - 5000)` = 5000.
        assertEquals(Boolean.TRUE, get(root, "IsOnStack"));
        assertNull(get(root, "IsAtTopOfStack"));
        assertEquals(Long.valueOf(5000), get(root, "RunningElapsedMillis"));
        // The child `orders.db:insert` is the last stack frame, so it is at the top, with `end -
        // (end - 1000)` = 1000 ms.
        assertEquals(Boolean.TRUE, get(top, "IsAtTopOfStack"));
        assertEquals(Long.valueOf(1000), get(top, "RunningElapsedMillis"));
    }

    /**
     * Counts every service of a package, so the coverage figures are checked without a hard-coded
     * service count.
     */
    private static int serviceCount(String pkg) throws Exception
    {
        return ((String[])get(invoke("wia.util.list:packageServices", document("package", pkg, "filter", "ALL")), "services")).length;
    }

    @Test
    public void packageCoverageFromASnapshotOrFromServiceStats() throws Exception
    {
        IData[] coverage = (IData[])get(view("packageCoverage", "packageNames",
            new String[] {"WiaServiceProfiler", "WiaUtil", "Orders"}), "PackagesCoverage");
        IData profiler = Fixtures.find(coverage, "Name", "WiaServiceProfiler");
        int count = serviceCount("WiaServiceProfiler");

        // Three packages are asked for but two come back; `Orders` is left out here, unlike in the
        // `codeCoverage` call below, which sets `alsoWithoutServices`.
        assertEquals(2, coverage.length);
        assertArrayEquals(new String[] {"wia.issprofiler.admin:getStatus"}, (String[])get(profiler, "UsedServicesList"));
        assertEquals(count - 1, ((String[])get(profiler, "UnusedServicesList")).length);
        // One used service out of `count` gives 100 / `count`; for example, 20 services would give
        // 5.0.
        assertEquals(Float.valueOf(100f / count), (Float)get(profiler, "UsedPercentage"), 0.001f);
        assertEquals(Float.valueOf(0f), get(Fixtures.find(coverage, "Name", "WiaUtil"), "UsedPercentage"));

        // Usage statistics replace a snapshot as the source, marking one `WiaUtil` service as
        // used.
        IData pipeline = document("ServicesWithStats", new IData[] {
            document("PackageName", "WiaUtil", "ServiceName", "wia.util.list:packageServices")},
            "packageNames", new String[] {"WiaUtil", "Orders"}, "alsoWithoutServices", "true");

        invoke("wia.pub.issprofiler.analyze:codeCoverage", pipeline);

        IData view = (IData)get(pipeline, "targetView");

        coverage = (IData[])get(view, "PackagesCoverage");
        // No snapshot was given, so the view carries no sample key.
        assertNull(get(view, "SampleKey"));
        // 50 means the one used service is half of what `WiaUtil` lists.
        assertEquals(Float.valueOf(50f), get(Fixtures.find(coverage, "Name", "WiaUtil"), "UsedPercentage"));
        assertEquals(Boolean.FALSE, get(Fixtures.find(coverage, "Name", "Orders"), "HasServices"));
        // A package without services is reported with -1 in place of a percentage.
        assertEquals(Float.valueOf(-1f), get(Fixtures.find(coverage, "Name", "Orders"), "UsedPercentage"));
    }

    @Test
    public void viewPerServiceSplitsOwnFromChildrenTimesAndFilters() throws Exception
    {
        IData view = view("viewPerService");
        IData[] services = (IData[])get(view, "ServiceAccumulators");
        IData submit = Fixtures.find(services, "ServiceName", "orders.flow:submit");
        IData write = Fixtures.find(services, "ServiceName", "audit.log:write");
        IData totals = (IData)get(view, "GrandTotals");

        assertEquals(6, services.length);
        assertEquals(Long.valueOf(1500), get(submit, "OwnElapsedMillis"));
        assertEquals(Long.valueOf(5000), get(submit, "WithChildrenElapsedMillis"));
        assertEquals(Long.valueOf(1400000000), get(submit, "OwnCPUNanos"));
        // the child calls and the top-level calls of a service make one accumulator
        assertEquals(Long.valueOf(12), get(write, "CallCount"));
        // These values match merging the two CSV rows of `audit.log:write`: 10 and 2 calls give
        // 12, and the ranges 20–80 and 40–60 give a minimum of 20 and a maximum of 80.
        assertEquals(Long.valueOf(20), get(write, "WithChildrenElapsedMillisMin"));
        assertEquals(Long.valueOf(80), get(write, "WithChildrenElapsedMillisMax"));
        assertEquals(Long.valueOf(6), get(totals, "ServiceCount"));
        assertEquals(Long.valueOf(6), get(totals, "UserCount"));
        assertEquals(Long.valueOf(44), get(totals, "CallCount"));
        assertEquals(Long.valueOf(7), get(totals, "ExceptionCount"));
        assertEquals(Long.valueOf(5380), get(totals, "OwnElapsedMillis"));
        assertEquals(Long.valueOf(8880), get(totals, "WithChildrenElapsedMillis"));

        // Only two services reach one second.
        assertEquals(2, ((IData[])get(view("viewPerService", "minElapsedTime", "1.0"), "ServiceAccumulators")).length);
        // Excluding `Orders` leaves 3 of the 6 services.
        assertEquals(3, ((IData[])get(view("viewPerService", "patternList", excluding("^Orders$")), "ServiceAccumulators")).length);

        view = view("viewPerService", "isAverageTimes", "true");
        // Averaging divides the 1500 ms of own time by the 10 calls.
        assertEquals(Long.valueOf(150), get(Fixtures.find((IData[])get(view, "ServiceAccumulators"), "ServiceName",
            "orders.flow:submit"), "OwnElapsedMillis"));
        assertEquals(Long.valueOf(0), get((IData)get(view, "GrandTotals"), "ServiceCount"));
    }

    @Test
    public void viewPerUserListsTopLevelServicesPerUser() throws Exception
    {
        IData view = view("viewPerUser");
        IData[] perUser = (IData[])get(view, "PerUser");
        String[] administrator = (String[])get(Fixtures.find(perUser, "UserName", "Administrator"), "ServiceNames");

        // `AllUsers` holds 5 entries, while `PerUser` has one per user, matching the 6 users
        // counted by `viewPerService`.
        assertEquals(5, ((IData[])get(view, "AllUsers")).length);
        assertEquals(6, perUser.length);
        // Sorted before comparing because the order of a user's service names is not checked.
        Arrays.sort(administrator);
        assertArrayEquals(new String[] {"[unlicensed]", "wia.issprofiler.admin:getStatus"}, administrator);
        // 5 services and 24 calls, fewer than `viewPerService`'s 6 and 44, as only top-level calls
        // are listed per user.
        assertEquals(Long.valueOf(5), get((IData)get(view, "GrandTotals"), "ServiceCount"));
        assertEquals(Long.valueOf(24), get((IData)get(view, "GrandTotals"), "CallCount"));
        // Excluding `Billing` drops one of the 5 services.
        assertEquals(Long.valueOf(4), get((IData)get(view("viewPerUser", "patternList", excluding("^Billing$")), "GrandTotals"),
            "ServiceCount"));
    }
}
