// Example that plays the server's part (it belongs with the Integration Server stand-in): loads
// the package WiaServiceProfiler, runs its startup services, profiles a few calls and prints the
// per-service report, live or from a saved snapshot file.
package standin;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Example
{
    /** The elements of a snapshot that are arrays, however often they stand. */
    public static final String[] SNAPSHOT_ARRAYS = {"invocation", "user-names", "service-type"};

    /** Loads the package WiaServiceProfiler with this project's service classes. */
    public static void loadPackage()
    {
        PackageManager.loadPackage("WiaServiceProfiler", wia.issprofiler.admin.class, wia.issprofiler.api.class,
            wia.issprofiler.licensing.class, wia.issprofiler.pkg_exclusion.class, wia.issprofiler.properties.class,
            wia.issprofiler.util.class, wia.issprofiler.satelliteTools.implementers.class,
            wia.issprofiler.export.to_csv.class, wia.issprofiler.export.to_json.class,
            wia.issprofiler.data.snapshot.class, wia.pub.issprofiler.analyze.class,
            wia.pub.issprofiler.ui.packageCoverage.class, wia.pub.issprofiler.ui.serviceUsageStatistics.class,
            wia.pub.issprofiler.ui.viewPerService.class, wia.pub.issprofiler.ui.viewPerUser.class);
    }

    /** A document of the given keys and values. */
    public static IData document(Object... pairs)
    {
        IData document = IDataFactory.create();
        IDataCursor cursor = document.getCursor();

        for (int i = 0; i < pairs.length; i += 2) cursor.insertAfter((String)pairs[i], pairs[i + 1]);
        cursor.destroy();
        return document;
    }

    public static IData invoke(String service, IData pipeline) throws Exception
    {
        return Service.doInvoke(NSName.create(service), pipeline);
    }

    public static Object get(IData document, String key)
    {
        IDataCursor cursor = document.getCursor();
        Object value = IDataUtil.get(cursor, key);

        cursor.destroy();
        return value;
    }

    public static void main(String[] args) throws Exception
    {
        loadPackage();
        for (String startup : new String[] {"registerSolution", "install", "initialize"})
        {
            invoke("wia.issprofiler.admin:" + startup, document());
        }

        IData snapshot;

        if (args.length == 0)
        {
            invoke("wia.issprofiler.admin:start", document());
            invoke("wia.issprofiler.admin:getStatus", document());
            invoke("wia.issprofiler.properties:getProperty", document("name", "example", "default", "none"));
            invoke("wia.issprofiler.pkg_exclusion:getPatterns", document());

            InputStream stream = (InputStream)get(invoke("wia.issprofiler.api:getSnapshotStream", document()), "$filestream");
            byte[] xml = stream.readAllBytes();

            System.out.println(new String(xml, StandardCharsets.UTF_8));
            snapshot = XmlDocuments.parse(new ByteArrayInputStream(xml), SNAPSHOT_ARRAYS);
        }
        else
        {
            try (InputStream file = new FileInputStream(args[0]))
            {
                snapshot = XmlDocuments.parse(file, SNAPSHOT_ARRAYS);
            }
        }
        printReport(snapshot, args.length > 0);
        if (args.length == 0) invoke("wia.issprofiler.admin:stop", document());
    }

    /** Builds the per-service report as the profiler's page does, and prints it. */
    private static void printReport(IData snapshot, boolean isLoadFromXMLFile) throws Exception
    {
        invoke("wia.issprofiler.data.snapshot:enrichment", document("snapshot", snapshot));

        IData target = (IData)get(invoke("wia.issprofiler.data.snapshot:toDocument", document("source", snapshot)), "target");
        IData view = (IData)get(invoke("wia.pub.issprofiler.analyze:viewPerService", document("source", target)), "targetView");
        IData thresholds = document("redPercentage", 50, "amberPercentage", 10);
        IData report = (IData)get(invoke("wia.pub.issprofiler.ui.viewPerService:setAsReport",
            document("source", view, "dateFormatMask", "yyyy-MM-dd HH:mm:ss", "AlertThresholds", thresholds,
                "isLoadFromXMLFile", isLoadFromXMLFile)), "targetView");

        System.out.println("Sample " + get(report, "SampleKey") + " of " + get(report, "ServerName") + ", "
            + get(report, "SampleBeginTime") + " to " + get(report, "SampleEndTime") + ", max threads "
            + get(report, "MaxThreadCount"));
        System.out.println(String.format("%-28s %-44s %-10s %6s %6s %12s %12s %s", "Package", "Service", "Type", "Calls",
            "Errors", "Own time", "With children", "Alert"));
        for (IData row : (IData[])get(report, "ServiceAccumulators"))
        {
            System.out.println(String.format("%-28s %-44s %-10s %6s %6s %12s %12s %s", get(row, "PackageName"),
                get(row, "ServiceName"), get(row, "ServiceType"), get(row, "CallCount"), get(row, "ExceptionCount"),
                get(row, "OwnElapsedTime"), get(row, "WithChildrenElapsedTime"),
                null == get(row, "TriggeredAlert") ? "" : get(row, "TriggeredAlert")));
        }

        IData totals = (IData)get(report, "GrandTotals");

        System.out.println(String.format("Grand totals: %s services, %s users, %s calls, %s errors, own time %s, with children %s",
            get(totals, "ServiceCount"), get(totals, "UserCount"), get(totals, "CallCount"), get(totals, "ExceptionCount"),
            get(totals, "OwnElapsedTime"), get(totals, "WithChildrenElapsedTime")));
    }
}
