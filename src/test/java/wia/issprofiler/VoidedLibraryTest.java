/*
 * Runs with the voider's marker file in the working directory and checks how status, licence info
 * and the services respond when the library is not loaded. Starting the profiler and reading a
 * snapshot must both fail with a ServiceException. The marker is removed after the class, so other
 * test classes that use the same working directory do not see it.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The server started with the voider's marker file in place: the library is not loaded. */
public class VoidedLibraryTest
{
    /**
     * Relative path, so it names the same working-directory file as AdminTest's voider test.
     */
    private static final File MARKER = new File("ISSPROF_VOID");

    @BeforeClass
    public static void startServerWithMarker() throws Exception
    {
        Fixtures.startServer(VoidedLibraryTest.class);
        MARKER.createNewFile();
    }

    @AfterClass
    public static void removeMarker()
    {
        MARKER.delete();
    }

    @Test
    public void statusAndLicenceReportTheVoiderAndTheProfilerDoesNotRun() throws Exception
    {
        IData status = invoke("wia.issprofiler.admin:getStatus", document());

        // The marker is present and the library is absent, so the two agree and both void flags
        // are true; stackTrace gives the reason instead of an error.
        assertEquals(Boolean.FALSE, get(status, "isLoaded"));
        assertEquals(Boolean.FALSE, get(status, "isJavaStackTraceCapable"));
        assertEquals(Boolean.TRUE, get(status, "isVoidActivated"));
        assertEquals(Boolean.TRUE, get(status, "isVoidEffective"));
        assertTrue(((String)get(status, "stackTrace")).contains("prevented from loading"));

        IData licence = (IData)get(invoke("wia.issprofiler.licensing:getLicenseInfo", document()), "LicenseInfo");

        assertEquals("Service Profiler intentionally prevented from loading.", get(licence, "statusMessage"));
        try
        {
            invoke("wia.issprofiler.admin:start", document());
            fail("started without the library");
        }
        catch (ServiceException e)
        {
            assertEquals("The profiler library is not loaded.", e.getMessage());
        }
        try
        {
            invoke("wia.issprofiler.api:getSnapshotStream", document());
            fail("snapshot without the library");
        }
        catch (ServiceException e)
        {
            // The api service carries the exception's class name in its message, while start gives
            // the plain text.
            assertEquals("java.lang.IllegalStateException: The profiler library is not loaded.", e.getMessage());
        }
    }
}
