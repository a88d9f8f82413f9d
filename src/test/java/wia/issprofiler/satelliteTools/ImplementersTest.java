/*
 * Asks `getDocumentList` for the info of three services, one of which does not exist, after
 * starting a server once for the class. It then checks the info fields of the first entry and how
 * many entries come back.
 */
package wia.issprofiler.satelliteTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.data.IData;

import org.junit.BeforeClass;
import org.junit.Test;

import wia.issprofiler.Fixtures;

public class ImplementersTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        Fixtures.startServer(ImplementersTest.class);
    }

    @Test
    public void documentListHoldsTheInfoOfEachServiceAndSkipsAFailingOne() throws Exception
    {
        IData[] list = (IData[])get(invoke("wia.issprofiler.satelliteTools.implementers:getDocumentList",
            document("serviceNames", new String[] {"wia.issprofiler.admin:getSolutionInfo", "wia.issprofiler.admin:missing",
                "wm.server.admin:getServerHost"})), "InfoList");

        // Three names give only two entries, so one name adds nothing to the list; the second
        // entry is expected to hold no keys.
        assertEquals(2, list.length);
        assertEquals("Service Profiler", get(list[0], "text"));
        assertEquals("/WiaServiceProfiler", get(list[0], "url"));
        assertEquals("_issprofiler", get(list[0], "target"));
        // `getSolutionInfo` sets no `allowedACL`, so the entry carries none.
        assertNull(get(list[0], "allowedACL"));
        assertNull(Fixtures.firstKey(list[1]));
    }
}
