/*
 * Exercises the profiler's admin services on a fresh, empty server home that Fixtures.startServer
 * creates for this class. The services cover solution registration, ACL setup, the tool folder,
 * starting and stopping, status and the voider marker file. Each check calls a service through
 * invoke with an input document and reads the output by key. The home and the server state are
 * shared by all tests in the class. For that reason, tests that start the profiler also stop it,
 * so later status checks find it idle.
 */
package wia.issprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.app.b2b.server.ACLGroup;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class AdminTest
{
    /**
     * Server home returned by Fixtures.startServer; the config file and tool-folder paths are
     * resolved against it.
     */
    private static File sHome;

    @BeforeClass
    public static void startServer() throws Exception
    {
        sHome = Fixtures.startServer(AdminTest.class);
    }

    @Test
    public void registerSolutionListsTheSolutionInfoInTheNavigator() throws Exception
    {
        // Reads the solution info first, so the navigator entry can be compared with what the
        // service itself reports.
        IData info = invoke("wia.issprofiler.admin:getSolutionInfo", document());

        invoke("wia.issprofiler.admin:registerSolution", document());

        // Fixtures.find throws an AssertionError when no entry is named "issprofiler", so a failed
        // registration fails here instead of giving a null.
        IData listed = Fixtures.find(wm.server.ui.getSolutions(), "name", "issprofiler");

        for (String key : new String[] {"text", "url", "target"}) assertEquals(get(info, key), get(listed, key));
        // Pins the url to a literal path, so a value that is wrong in both documents but
        // consistent between them still fails.
        assertEquals("/WiaServiceProfiler", get(listed, "url"));
    }

    @Test
    public void initializeCreatesAndAssignsTheAclOnceAndResetRebuildsIt() throws Exception
    {
        // Its presence is the sign that ACL assignments were saved; deleting it later shows
        // whether a call saved them again.
        File aclMap = new File(sHome, "config/aclmap_sm.cnf");
        IData out = invoke("wia.issprofiler.admin:initialize", document());

        // Success means "ACLs" comes first and there is no message; exactly one group is reported
        // as created.
        assertEquals("ACLs", Fixtures.firstKey(out));
        assertArrayEquals(new String[] {"WiaServiceProfilers"}, (String[])get(out, "ACLs"));
        assertNull(get(out, "message"));

        ACLGroup acl = ACLManager.getGroup("WiaServiceProfilers");

        // The new group allows exactly these two groups, in this order; the public folder is
        // assigned to it, and one service gets a WiaPrivate override written to the map file.
        assertArrayEquals(new String[] {"Administrators", "Developers"}, acl.getAllowed());
        assertEquals("WiaServiceProfilers", ACLManager.getAclGroup("wia.pub.issprofiler"));
        assertTrue(new String(Files.readAllBytes(aclMap.toPath())).contains("wia.pub.issprofiler.analyze:codeCoverage.browse=WiaPrivate"));

        // everything in place: nothing is synced or saved again
        aclMap.delete();
        // If this call saved the assignments again, the deleted map file would reappear;
        // assertSame shows the group object was not rebuilt.
        invoke("wia.issprofiler.admin:initialize", document());
        assertSame(acl, ACLManager.getGroup("WiaServiceProfilers"));
        assertFalse(aclMap.exists());

        // a drifted assignment resyncs all of them
        ACLManager.setAclGroup("wia.pub.issprofiler", "Anonymous");
        // After one folder drifts to another group, initialize restores it and keeps the same
        // group instance.
        invoke("wia.issprofiler.admin:initialize", document());
        assertEquals("WiaServiceProfilers", ACLManager.getAclGroup("wia.pub.issprofiler"));
        assertSame(acl, ACLManager.getGroup("WiaServiceProfilers"));

        // With reset true, the group is a new instance and the assignments are saved again, so the
        // map file comes back.
        invoke("wia.issprofiler.admin:initialize", document("reset", Boolean.TRUE));
        assertNotSame(acl, ACLManager.getGroup("WiaServiceProfilers"));
        assertTrue(aclMap.exists());
    }

    @Test
    public void installMakesTheToolFolderAndPrepareNextUpgradeClearsIt() throws Exception
    {
        File folder = new File(sHome, "issprofiler");

        // Install gives no message and creates the folder; the lock file gives prepareNextUpgrade
        // something to clear.
        assertNull(get(invoke("wia.issprofiler.admin:install", document()), "message"));
        assertTrue(folder.isDirectory());
        new File(folder, "upgrade.lck").createNewFile();
        assertNull(get(invoke("wia.issprofiler.admin:prepareNextUpgrade", document()), "message"));
        // File.list returns null for a non-directory, so a length of 0 proves the folder still
        // exists and is empty.
        assertEquals(0, folder.list().length);

        // A plain file with the folder's name makes install unable to create the directory;
        // finally removes it again.
        folder.delete();
        folder.createNewFile();
        try
        {
            String message = (String)get(invoke("wia.issprofiler.admin:install", document()), "message");

            assertTrue(message, message.startsWith("Error completing installation :: Cannot create the tool folder"));
        }
        finally
        {
            folder.delete();
        }
    }

    @Test
    public void startActivatesUnderTheDefaultOrGivenNameAndStopEndsIt() throws Exception
    {
        // The default name is the server name plus ":5555"; an activation name of spaces only
        // gives a null activation.
        String defaultName = ServerAPI.getServerName() + ":5555";
        IData out = invoke("wia.issprofiler.admin:start", document("activationName", "  "));

        assertEquals(defaultName, get(out, "default"));
        assertEquals(defaultName, get(out, "registered"));
        assertNull(get(out, "activation"));

        // An explicit serverName changes only the registered name, not the default; " nightly "
        // comes back trimmed as "nightly".
        out = invoke("wia.issprofiler.admin:start", document("serverName", "prod-1", "activationName", " nightly "));
        assertEquals(defaultName, get(out, "default"));
        assertEquals("prod-1", get(out, "registered"));
        assertEquals("nightly", get(out, "activation"));
        assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.admin:getStatus", document()), "isStarted"));

        invoke("wia.issprofiler.admin:stop", document());
        assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.admin:getStatus", document()), "isStarted"));
    }

    @Test
    public void getStatusReportsTheLoadedLibraryAndTheActivation() throws Exception
    {
        // Stopped in finally, so a failed assertion does not leave the profiler running for other
        // tests.
        invoke("wia.issprofiler.admin:start", document("activationName", "status check"));
        try
        {
            IData status = invoke("wia.issprofiler.admin:getStatus", document());

            assertEquals(Boolean.TRUE, get(status, "isLoaded"));
            assertEquals(Boolean.TRUE, get(status, "isStarted"));
            // In every case checked here, isVoidEffective is true when the marker state matches
            // the loaded state. Here there is no marker and the library is loaded.
            assertEquals(Boolean.FALSE, get(status, "isVoidActivated"));
            assertEquals(Boolean.TRUE, get(status, "isVoidEffective"));
            assertEquals(Boolean.TRUE, get(status, "isJavaStackTraceCapable"));
            assertEquals("status check", get(status, "activationName"));
            assertNull(get(status, "stackTrace"));
        }
        finally
        {
            invoke("wia.issprofiler.admin:stop", document());
        }
    }

    @Test
    public void voiderPutsAndRemovesTheMarkerFile() throws Exception
    {
        // The path is relative to the working directory, not the server home, so it is the same
        // file VoidedLibraryTest uses; finally removes it.
        File marker = new File("ISSPROF_VOID");

        // the server is running with the library loaded
        assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.admin:getStatus", document()), "isLoaded"));
        try
        {
            // Activating creates the marker, but the library stays loaded, so the two disagree and
            // isVoidEffective turns false.
            assertEquals(Boolean.TRUE, get(invoke("wia.issprofiler.admin:voiderActivate", document()), "isVoidActivated"));
            assertTrue(marker.exists());
            // the marker takes effect at the next start of the server
            assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.admin:getStatus", document()), "isVoidEffective"));

            // Deactivating reports false and removes the marker.
            assertEquals(Boolean.FALSE, get(invoke("wia.issprofiler.admin:voiderDeactivate", document()), "isVoidActivated"));
            assertFalse(marker.exists());
        }
        finally
        {
            marker.delete();
        }
    }
}
