/*
 * Checks the `wia.pub.issprofiler.ui` services that turn analyze views and usage statistics into
 * report text. `startServer` starts a server, sets the `standin.commentsViewer` property and loads
 * the snapshot into `sTarget`, so it must run before any test. Most tests chain the helpers:
 * `analyzed` returns an analyze service's `targetView`, and `report` feeds it as `source` to
 * `setAsReport`. The tests then compare the formatted strings for dates, percentages, seconds,
 * alerts and user index arrays.
 */
package wia.pub.issprofiler.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import wia.issprofiler.Fixtures;

public class UiTest
{
    private static final String DATES = "yyyy-MM-dd HH:mm";

    private static IData sTarget;

    @BeforeClass
    public static void startServer() throws Exception
    {
        Fixtures.startServer(UiTest.class);
        // `hasCommentsViewer` is later expected to be `"true"` from `formatServicesUsage` and
        // absent from a report loaded from an XML file.
        System.setProperty("standin.commentsViewer", "true");
        sTarget = Fixtures.target("/snapshot.xml");
    }

    private static IData analyzed(String view, Object... input) throws Exception
    {
        return (IData)get(invoke("wia.pub.issprofiler.analyze:" + view, document(input)), "targetView");
    }

    private static IData report(String ui, Object... input) throws Exception
    {
        return (IData)get(invoke("wia.pub.issprofiler.ui." + ui + ":setAsReport", document(input)), "targetView");
    }

    @Test
    public void servicesWithUsageListsTheInvokedServicesWithTheirPackage() throws Exception
    {
        // Running `getSolutionInfo` first gives it a `LastRan` time for the check below.
        invoke("wia.issprofiler.admin:getSolutionInfo", document());

        IData[] used = (IData[])get(invoke("wia.pub.issprofiler.ui.packageCoverage:getServicesWithUsage", document()),
            "ServicesWithStats");
        IData info = Fixtures.find(used, "ServiceName", "wia.issprofiler.admin:getSolutionInfo");

        assertEquals("WiaServiceProfiler", get(info, "PackageName"));
        // `LastRan` must be less than a minute old, which ties it to the call just made.
        assertTrue(new Date().getTime() - ((Date)get(info, "LastRan")).getTime() < 60000);
        for (IData each : used) assertTrue(!"wia.issprofiler.admin:install".equals(get(each, "ServiceName")));
    }

    @Test
    public void servicesUsageListsAnyUsedOrUnusedServicesWithCommentLinks() throws Exception
    {
        // One used service and two idle ones, across two packages.
        IData coverage = document("UsedServicesList", new String[] {"a:used"}, "UnusedServicesList", new String[] {"a:idle", "b:idle"});
        String[] usage = {"any", "used", "unused"};
        // The expected list sizes per usage type: `any` gives 3, `used` gives 1 and `unused` gives
        // 2.
        int[] counts = {3, 1, 2};

        for (int i = 0; i < usage.length; i++)
        {
            IData pipeline = invoke("wia.pub.issprofiler.ui.packageCoverage:formatServicesUsage",
                document("PackageCoverage", coverage, "usageType", usage[i]));
            IData[] services = (IData[])get(pipeline, "ServicesUsage");

            assertEquals(counts[i], services.length);
            // Used services come first, so the first entry is used for `any` and `used` (i < 2)
            // and unused for `unused`.
            assertEquals(Boolean.valueOf(i < 2), get(services[0], "hasBeenUsed"));
            assertEquals("true", get(pipeline, "hasCommentsViewer"));
        }

        IData first = ((IData[])get(invoke("wia.pub.issprofiler.ui.packageCoverage:formatServicesUsage",
            document("PackageCoverage", coverage, "usageType", "any", "isLoadFromXMLFile", Boolean.FALSE)), "ServicesUsage"))[0];

        // The service name is URL-encoded in the link, so `:` becomes `%3A`.
        assertEquals("/WiaServiceProfiler/comments.dsp?service=a%3Aused", get(first, "CommentsViewerURL"));
    }

    @Test
    public void packageCoverageReportRoundsPercentages() throws Exception
    {
        IData view = analyzed("packageCoverage", "source", sTarget, "packageNames", new String[] {"WiaServiceProfiler", "WiaUtil"});
        IData report = report("packageCoverage", "source", view, "dateFormatMask", DATES);
        IData profiler = Fixtures.find((IData[])get(report, "PackagesCoverage"), "Name", "WiaServiceProfiler");
        float used = (Float)get(Fixtures.find((IData[])get(view, "PackagesCoverage"), "Name", "WiaServiceProfiler"),
            "UsedPercentage");

        // The date mask formats the sample begin time.
        assertEquals("2026-12-01 09:00", get(report, "SampleBeginTime"));
        assertEquals("3", get(report, "MaxThreadCount"));
        // The percentage is rounded to one decimal, for example 5.2631 gives 5.3.
        assertEquals(String.valueOf(Math.round(used * 10) / 10f), get(profiler, "UsedPercentage"));
        // A whole zero is written as `0`, not `0.0`.
        assertEquals("0", get(Fixtures.find((IData[])get(report, "PackagesCoverage"), "Name", "WiaUtil"), "UsedPercentage"));
        assertEquals("true", get(profiler, "HasServices"));
    }

    @Test
    public void serviceUsageStatisticsFormatsLastRanAndLeavesOutWhatIsNoDate() throws Exception
    {
        // The second row's `LastRan` is text, not a date.
        IData[] rows = (IData[])get(invoke("wia.pub.issprofiler.ui.serviceUsageStatistics:setAsReport", document("source",
            new IData[] {document("PackageName", "Orders", "ServiceName", "orders.flow:submit", "LastRan",
                    new java.text.SimpleDateFormat(DATES).parse("2026-12-01 09:30")),
                document("PackageName", "Orders", "ServiceName", "orders.flow:status", "LastRan", "yesterday")},
            "dateFormatMask", "dd.MM.yyyy")), "targetView");

        assertEquals(2, rows.length);
        // The date parsed with the `DATES` mask is written back with the `dd.MM.yyyy` mask.
        assertEquals("01.12.2026", get(rows[0], "LastRan"));
        assertEquals("orders.flow:status", get(rows[1], "ServiceName"));
        // A `LastRan` that is not a date is dropped, but its row stays.
        assertNull(get(rows[1], "LastRan"));
    }

    @Test
    public void viewPerServiceReportSetsAlertsTypesTimesAndUserIndexes() throws Exception
    {
        IData view = analyzed("viewPerService", "source", sTarget);
        // Alerts turn red at 50 percent and amber at 5. The malformed pattern `(unclosed` must not
        // stop the report.
        IData thresholds = document("redPercentage", 50, "amberPercentage", 5, "serviceExclusionPatterns",
            new String[] {"^orders\\.db", "(unclosed"});
        IData report = report("viewPerService", "source", view, "dateFormatMask", DATES, "AlertThresholds", thresholds,
            "isLoadFromXMLFile", Boolean.TRUE);
        IData[] rows = (IData[])get(report, "ServiceAccumulators");
        IData unlicensed = Fixtures.find(rows, "ServiceName", "[unlicensed]");

        assertEquals("red", get(Fixtures.find(rows, "ServiceName", "orders.flow:submit"), "TriggeredAlert"));
        assertEquals("amber", get(Fixtures.find(rows, "ServiceName", "audit.log:write"), "TriggeredAlert"));
        // Milliseconds are written as seconds with three decimals: 1500 gives `1.500`.
        assertEquals("1.500", get(Fixtures.find(rows, "ServiceName", "orders.flow:submit"), "OwnElapsedTime"));
        assertEquals("5.000", get(Fixtures.find(rows, "ServiceName", "orders.flow:submit"), "WithChildrenElapsedTime"));
        // own CPU time (60 ms) above the elapsed time (50 ms) raises the elapsed time
        assertEquals("unlicensed", get(unlicensed, "ServiceType"));
        assertEquals("0.060", get(unlicensed, "OwnElapsedTime"));
        // The grand totals list the sorted user names as a JS array, quoting names that hold `;`
        // or `, `.
        assertEquals("[\"Administrator\",\"ann\",\"bob\",\"cy\",\"ops;batch\",\"smith, j\"]",
            get((IData)get(report, "GrandTotals"), "js_users_array"));
        // The service's users are given as indexes into the totals array; index 3 is `cy`.
        assertEquals("[3]", get(Fixtures.find(rows, "ServiceName", "orders.flow:status"), "js_users_array"));
        assertEquals("8.880", get((IData)get(report, "GrandTotals"), "WithChildrenElapsedTime"));
        // With `isLoadFromXMLFile` true, no comments viewer flag is set.
        assertNull(get(report, "hasCommentsViewer"));

        IData excluded = document("redPercentage", 50, "amberPercentage", 5, "serviceExclusionPatterns", new String[] {"^audit"});

        // Excluding `^audit` takes the alert off `audit.log:write` while its row stays in the
        // report.
        report = report("viewPerService", "source", view, "dateFormatMask", DATES, "AlertThresholds", excluded);
        assertNull(get(Fixtures.find((IData[])get(report, "ServiceAccumulators"), "ServiceName", "audit.log:write"),
            "TriggeredAlert"));

        // without grand totals, or with no names in them, every user of a service is an absent name
        IData bare = document("SampleBeginTime", get(view, "SampleBeginTime"), "SampleEndTime", get(view, "SampleEndTime"),
            "ServiceAccumulators", get(view, "ServiceAccumulators"));

        // `bare` was copied before this change and holds no grand totals, so only `view` gets the
        // empty name list.
        IDataUtil.put(((IData)get(view, "GrandTotals")).getCursor(), "UserNames", new String[0]);
        for (IData source : new IData[] {bare, view})
        {
            rows = (IData[])get(report("viewPerService", "source", source, "dateFormatMask", DATES, "AlertThresholds", excluded),
                "ServiceAccumulators");
            // -1 stands for a user name that cannot be found in the totals.
            assertEquals("[-1]", get(Fixtures.find(rows, "ServiceName", "orders.flow:status"), "js_users_array"));
        }
    }

    @Test
    public void refreshTimeFormatTrimsADurationAndRefusesOtherText() throws Exception
    {
        // Zero days and hours are left off, and the fraction is padded to three digits.
        assertEquals("1:05.500", get(invoke("wia.pub.issprofiler.ui.viewPerService:refreshTimeFormat",
            document("timeValue", "0 00:01:05.5")), "timeValue"));
        // A duration with whole days keeps every field.
        assertEquals("2 03:00:00.000", get(invoke("wia.pub.issprofiler.ui.viewPerService:refreshTimeFormat",
            document("timeValue", "2 03:00:00.0")), "timeValue"));
        try
        {
            invoke("wia.pub.issprofiler.ui.viewPerService:refreshTimeFormat", document("timeValue", "90 minutes"));
            fail("refreshed a text that is no duration");
        }
        catch (ServiceException e)
        {
            // Text that is not a duration fails the service, and the error message quotes that
            // text.
            assertEquals("Not a duration in the format 'D HH:MM:SS.m': 90 minutes", e.getMessage());
        }
    }

    @Test
    public void viewPerUserReportGivesUsageSharesAndSortedNames() throws Exception
    {
        IData report = report("viewPerUser", "source", analyzed("viewPerUser", "source", sTarget), "dateFormatMask", DATES,
            "isLoadFromXMLFile", Boolean.FALSE);
        IData submit = Fixtures.find((IData[])get(report, "AllUsers"), "ServiceName", "orders.flow:submit");
        IData administrator = Fixtures.find((IData[])get(report, "PerUser"), "UserName", "Administrator");
        IData[] services = (IData[])get(administrator, "Services");

        // 41.667 matches 10 of the 24 top-level calls counted by `viewPerUser`, as a percentage
        // with three decimals.
        assertEquals("41.667", get(submit, "UsagePercentage"));
        assertEquals("/WiaServiceProfiler/comments.dsp?service=orders.flow%3Asubmit", get(submit, "CommentsViewerURL"));
        // A service's user names come out sorted.
        assertArrayEquals(new String[] {"ops;batch", "smith, j"},
            (String[])get(Fixtures.find((IData[])get(report, "AllUsers"), "ServiceName", "audit.log:write"), "UserNames"));
        // 40 matches `Administrator`'s two services out of the five counted.
        assertEquals("40", get(administrator, "UsagePercentage"));
        // Names are sorted, and `[` sorts before `w`, so `[unlicensed]` comes first.
        assertEquals("[unlicensed]", get(services[0], "ServiceName"));
        assertEquals("wia.issprofiler.admin:getStatus", get(services[1], "ServiceName"));
        // Counts in the totals are written as text.
        assertEquals("5", get((IData)get(report, "GrandTotals"), "ServiceCount"));
    }
}
