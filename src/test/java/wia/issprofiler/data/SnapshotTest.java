package wia.issprofiler.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.data.IData;
import com.wm.data.IDataUtil;

import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import wia.issprofiler.Fixtures;

public class SnapshotTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        Fixtures.startServer(SnapshotTest.class);
    }

    private static IData counters(IData snapshot)
    {
        return (IData)get(snapshot, "service-counters");
    }

    private static IData[] invocations(IData parent)
    {
        return (IData[])get(parent, "invocation");
    }

    private static IData[] children(IData invocation)
    {
        return invocations((IData)get(invocation, "child-invocations"));
    }

    /**
     * Returns the same document it parsed, now enriched in place.
     */
    private static IData enriched(String resource) throws Exception
    {
        IData snapshot = Fixtures.snapshot(resource);

        invoke("wia.issprofiler.data.snapshot:enrichment", document("snapshot", snapshot));
        return snapshot;
    }

    /** The service types of a snapshot's metadata as "name=id". */
    private static String types(IData counters)
    {
        // Renders the metadata types in their listed order, for example
        // "warning=1,unlicensed=2,java=3".
        StringBuilder text = new StringBuilder();

        for (IData type : (IData[])get((IData)get(counters, "metadata"), "service-type"))
        {
            text.append(text.length() == 0 ? "" : ",").append(get(type, "@name")).append('=').append(get(type, "@type-id"));
        }
        return text.toString();
    }

    /** The top-level invocations of the two test snapshots merged. */
    private static IData[] mergedInvocations() throws Exception
    {
        // Neither side is enriched before merging; the result is read from the first snapshot.
        IData snapshot = Fixtures.snapshot("/snapshot.xml");

        invoke("wia.issprofiler.data.snapshot:merge", document("snapshot", snapshot, "merge", Fixtures.snapshot("/snapshot-b.xml")));
        return invocations(counters(snapshot));
    }

    @Test
    public void enrichmentNumbersTheServiceTypesOfAllInvocations() throws Exception
    {
        IData snapshot = Fixtures.snapshot("/snapshot.xml");
        IData counters = counters(snapshot);
        // Copies the roots into a six-slot array; slot 5 gets an invocation that has only a call
        // count.
        IData[] invocations = Arrays.copyOf(invocations(counters), 6);

        // an invocation without @service gets the 'warning' type
        invocations[5] = document("@call-count", "1");
        // Replaces the invocation array, so enrichment sees the added entry.
        IDataUtil.put(counters.getCursor(), "invocation", invocations);
        invoke("wia.issprofiler.data.snapshot:enrichment", document("snapshot", snapshot));

        // Ids start at 1. Root 0 and the added entry are warning (1), root 3 is unlicensed (2) and
        // root 4 is java (3); children are numbered too.
        assertEquals("warning=1,unlicensed=2,java=3", types(counters));
        assertEquals("1", get(invocations[5], "@service-type-id"));
        assertEquals("1", get(invocations[0], "@service-type-id"));
        assertEquals("1", get(children(invocations[0])[1], "@service-type-id"));
        assertEquals("2", get(invocations[3], "@service-type-id"));
        assertEquals("3", get(invocations[4], "@service-type-id"));
    }

    @Test
    public void toDocumentTypesTheHeaderAndTheInvocationTree() throws Exception
    {
        // Fixtures.target enriches the snapshot and then converts it.
        IData target = Fixtures.target("/snapshot.xml");

        assertEquals("sample-a", get(target, "SampleKey"));
        // Attribute strings become typed values: a Date for the end time, an Integer for the
        // thread count, and Longs for times.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-12-01 10:00"), get(target, "SampleEndTime"));
        assertEquals(Integer.valueOf(3), get(target, "MaxThreadCount"));

        IData[] roots = (IData[])get(target, "RootInvocations");
        IData submit = roots[0];
        IData insert = ((IData[])get(submit, "ChildInvocations"))[0];

        // "Orders/orders.flow:submit" is split at the slash into package "Orders" and service
        // "orders.flow:submit".
        assertEquals("Orders", get(submit, "PackageName"));
        assertEquals("orders.flow:submit", get(submit, "ServiceName"));
        assertEquals("warning", get(submit, "ServiceType"));
        assertEquals(Long.valueOf(5000), get(submit, "ElapsedMillis"));
        assertEquals(Long.valueOf(600000000), get(submit, "MaxCPUNanos"));
        assertArrayEquals(new String[] {"ann", "bob"}, (String[])get(submit, "UserNames"));
        // A root has no caller; a child's caller is the parent's service name, without the package
        // part.
        assertEquals(null, get(submit, "CallingServiceName"));
        assertEquals("orders.flow:submit", get(insert, "CallingServiceName"));
        assertEquals("unlicensed", get(roots[3], "ServiceType"));
        // The unlicensed flag becomes a Boolean and the aggregated count a Long.
        assertEquals(Boolean.TRUE, get(roots[3], "IsUnlicensed"));
        assertEquals(Long.valueOf(3), get(roots[3], "AggregatedCount"));
        assertEquals("java", get(roots[4], "ServiceType"));
    }

    @Test
    public void mergeCombinesHeadersAndInvocationsAndRemapsServiceTypes() throws Exception
    {
        IData snapshot = enriched("/snapshot.xml");
        IData merge = enriched("/snapshot-b.xml");

        // Enriched on its own, the merge side numbers its types differently from the snapshot, so
        // merging has to remap its ids.
        assertEquals("unlicensed=1,warning=2", types(counters(merge)));
        invoke("wia.issprofiler.data.snapshot:merge", document("snapshot", snapshot, "merge", merge));

        IData counters = counters(snapshot);

        // The merged header uses fixed labels, since the key and server name no longer describe a
        // single sample or server.
        assertEquals("merged-samples", get(counters, "@sample-key"));
        assertEquals("multiple-servers", get(counters, "@server-name"));
        assertEquals("2026-12-01 08:30:00.000", get(counters, "@sample-begin-time"));
        assertEquals("2026-12-01 10:00:00.000", get(counters, "@sample-end-time"));
        assertEquals("5", get(counters, "@sample-max-thread-count"));
        assertEquals("1796113800000", get(counters, "@sample-begin-time-ms"));
        assertEquals("1796119200000", get(counters, "@sample-end-time-ms"));
        // The merged types keep the snapshot side's numbering.
        assertEquals("warning=1,unlicensed=2,java=3", types(counters));

        IData[] invocations = invocations(counters);
        IData cancel = Fixtures.find(invocations, "@service", "Orders/orders.flow:cancel");
        IData submit = Fixtures.find(invocations, "@service", "Orders/orders.flow:submit");

        // Invocations with the same @service are combined into one, giving six roots; submit's
        // counts are added together and its children are merged by service the same way.
        assertEquals(6, invocations.length);
        assertEquals("1", get(cancel, "@service-type-id"));
        assertEquals("15", get(submit, "@call-count"));
        assertEquals("7", get(submit, "@exception-count"));
        assertEquals("6000", get(submit, "@elapsed-ms"));
        assertEquals(3, children(submit).length);
        assertEquals("15", get(Fixtures.find(children(submit), "@service", "Orders/orders.db:insert"), "@call-count"));
        // The child's id is in the snapshot side's numbering, where warning is 1.
        assertEquals("1", get(Fixtures.find(children(submit), "@service", "Orders/orders.db:select"), "@service-type-id"));

        // only one input: it becomes the snapshot
        IData alone = Fixtures.snapshot("/snapshot-b.xml");

        // With no "snapshot" input, merge returns the merge document itself as the snapshot.
        assertSame(alone, get(invoke("wia.issprofiler.data.snapshot:merge", document("merge", alone)), "snapshot"));

        // an empty source side and a merge side without invocations, with differing type ids
        snapshot = enriched("/snapshot.xml");
        merge = enriched("/snapshot-b.xml");
        // The snapshot side gets an empty array and the merge side gets null; merging them gives
        // an empty array, not null.
        IDataUtil.put(counters(snapshot).getCursor(), "invocation", new IData[0]);
        IDataUtil.put(counters(merge).getCursor(), "invocation", null);
        invoke("wia.issprofiler.data.snapshot:merge", document("snapshot", snapshot, "merge", merge));
        assertEquals(0, invocations(counters(snapshot)).length);
    }

    @Test
    public void mergeKeepsTheUnlicensedFlagAndSumsTheCounts() throws Exception
    {
        IData[] invocations = mergedInvocations();
        IData unlicensed = Fixtures.find(invocations, "@service", "Billing/[unlicensed]");

        // Unlicensed entries for the same package collapse into one; the flag stays "true", and
        // call and aggregated counts are added.
        assertEquals(1, Arrays.stream(invocations).filter(i -> "Billing/[unlicensed]".equals(get(i, "@service"))).count());
        assertEquals("true", get(unlicensed, "@unlicensed"));
        assertEquals("8", get(unlicensed, "@call-count"));
        assertEquals("5", get(unlicensed, "@aggregated-count"));
    }

    @Test
    public void mergeKeepsTheLowestMinimumTheHighestMaximumAndAllUsers() throws Exception
    {
        IData submit = Fixtures.find(mergedInvocations(), "@service", "Orders/orders.flow:submit");
        IData insert = Fixtures.find(children(submit), "@service", "Orders/orders.db:insert");
        String[] users = (String[])get(submit, "user-names");

        // Across both inputs, merge keeps the lowest minimum and the highest maximum, for both
        // elapsed time and CPU.
        assertEquals("50", get(submit, "@min-elapsed-ms"));
        assertEquals("1500", get(submit, "@max-elapsed-ms"));
        assertEquals("20000000", get(submit, "@min-cpu-ns"));
        assertEquals("700000000", get(submit, "@max-cpu-ns"));
        assertEquals("150", get(insert, "@min-elapsed-ms"));
        assertEquals("500", get(insert, "@max-elapsed-ms"));
        // Users are the union of both sides; they are sorted first because their order is not
        // fixed.
        Arrays.sort(users);
        assertArrayEquals(new String[] {"ann", "bob", "dan"}, users);
    }
}
