/*
 * Starts the profiler once for the class, with calls made as user "ann", then checks the XML
 * streams the api services return. The streams are the snapshot of counted invocations and the
 * thread dump. Each stream comes back under "$filestream". It is parsed with the listed element
 * names kept as arrays and then read from its service-counters element. The profiler is stopped
 * after all tests.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;

import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.XmlDocuments;

public class ApiTest
{
    @BeforeClass
    public static void startProfiler() throws Exception
    {
        Fixtures.startServer(ApiTest.class);
        // The user recorded with each call; it shows up in the snapshot's user-names.
        System.setProperty("standin.user", "ann");
        // a default name with an unknown port, which the streams correct
        invoke("wia.issprofiler.admin:start", document("serverName", "edge:-1"));
    }

    @AfterClass
    public static void stopProfiler() throws Exception
    {
        invoke("wia.issprofiler.admin:stop", document());
    }

    /**
     * The arrays named here always parse as arrays, even when an element occurs only once.
     */
    private static IData counters(IData out, String... arrays) throws Exception
    {
        return (IData)get(XmlDocuments.parse((InputStream)get(out, "$filestream"), arrays), "service-counters");
    }

    @Test
    public void snapshotHoldsTheCallsMadeWhileActiveAndResetStartsANewSample() throws Exception
    {
        // The first reset discards whatever was counted earlier, so the sample holds only the two
        // calls that follow.
        invoke("wia.issprofiler.api:getSnapshotStream", document("reset", Boolean.TRUE));
        invoke("wia.issprofiler.admin:getStatus", document());
        invoke("wia.issprofiler.pkg_exclusion:getPatterns", document());

        // The second reset returns those two calls and starts a new sample.
        IData counters = counters(invoke("wia.issprofiler.api:getSnapshotStream", document("reset", Boolean.TRUE)),
            "invocation", "user-names");

        // The profiler was started as "edge:-1", yet the stream reports the server name with
        // ":5555", so the unknown port was replaced.
        assertEquals(ServerAPI.getServerName() + ":5555", get(counters, "@server-name"));

        IData[] invocations = (IData[])get(counters, "invocation");

        // Both calls are unlicensed, so they collapse into one invocation for the package: call
        // count 2, aggregated count 2, user "ann" listed once.
        assertEquals(1, invocations.length);
        assertEquals("WiaServiceProfiler/[unlicensed]", get(invocations[0], "@service"));
        assertEquals("2", get(invocations[0], "@call-count"));
        assertEquals("true", get(invocations[0], "@unlicensed"));
        assertEquals("2", get(invocations[0], "@aggregated-count"));
        assertArrayEquals(new String[] {"ann"}, (String[])get(invocations[0], "user-names"));

        // The one call made from inside them is counted under WiaEcosys, with the profiler's
        // unlicensed entry as its caller.
        IData nested = ((IData[])get((IData)get(invocations[0], "child-invocations"), "invocation"))[0];

        assertEquals("WiaEcosys/[unlicensed]", get(nested, "@service"));
        assertEquals("WiaServiceProfiler/[unlicensed]", get(nested, "@calling-service"));
        assertEquals("1", get(nested, "@call-count"));

        IData next = counters(invoke("wia.issprofiler.api:getSnapshotStream", document()));

        // The reset gave a new sample key, and nothing counted since then shows in the stream.
        assertNotEquals(get(counters, "@sample-key"), get(next, "@sample-key"));
        assertNull(get(next, "invocation"));

        // an explicit name is kept, even one ending in "-1"
        invoke("wia.issprofiler.admin:start", document("serverName", "node-1"));
        // Unlike "edge:-1", "node-1" has no colon before the -1 and comes back unchanged.
        assertEquals("node-1", get(counters(invoke("wia.issprofiler.api:getSnapshotStream", document())), "@server-name"));
    }

    @Test
    public void threadDumpShowsTheRunningThreadAndOnRequestItsJavaStackTrace() throws Exception
    {
        // The running thread is the test's own thread; both its call stack and its root invocation
        // show the profiler's unlicensed entry, and thread-info is absent by default.
        IData thread = (IData)get((IData)get(counters(invoke("wia.issprofiler.api:getThreadDumpStream", document())),
            "running-threads"), "thread");

        assertEquals(Thread.currentThread().getName(), get(thread, "@name"));
        assertEquals("WiaServiceProfiler/[unlicensed]", get((IData)get((IData)get(thread, "call-stack"), "frame"), "@service"));
        assertEquals("WiaServiceProfiler/[unlicensed]",
            get((IData)get((IData)get(thread, "root-invocation"), "invocation"), "@service"));
        assertNull(get(thread, "thread-info"));

        // The flag is passed as the string "true"; thread-info then holds a Java stack that
        // includes the service's own frame.
        thread = (IData)get((IData)get(counters(invoke("wia.issprofiler.api:getThreadDumpStream",
            document("includeJavaStackTrace", "true"))), "running-threads"), "thread");
        assertTrue(((String)get(thread, "thread-info")).contains("wia.issprofiler.api.getThreadDumpStream"));
    }
}
