/*
 * Checks the CSV and JSON export services against a snapshot fixture. A server is started once per
 * class, and all tests share the `sat-export` directory kept in `sDir`, so `startServer` must run
 * before any test. Each test passes its input as alternating key and value pairs. It then reads
 * either the written file or the `downloadableContent` output.
 */
package wia.issprofiler.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.app.b2b.server.ServiceException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import wia.issprofiler.Fixtures;

public class ExportTest
{
    private static File sDir;

    @BeforeClass
    public static void startServer() throws Exception
    {
        // All three tests write into this directory beneath the one the fixture returns.
        sDir = new File(Fixtures.startServer(ExportTest.class), "sat-export");
    }

    @Test
    public void csvHasHeadersAndNestedRowsWithParentIdsAndQuotedUsers() throws Exception
    {
        // `withHeaders` is `true` here, so the file gets a header row ahead of the data rows.
        invoke("wia.issprofiler.export.to_csv:writeToFile", document("withHeaders", "true", "snapshot",
            Fixtures.snapshot("/snapshot.xml"), "targetFileName", "sample.csv", "dir", sDir.getPath()));

        List<String> rows = Files.readAllLines(new File(sDir, "sample.csv").toPath());
        // These are the columns shared by every data row between the parent node id and the
        // service names.
        String common = ",sample-a,host-a:5555,2026-12-01 09:00:00.000,2026-12-01 10:00:00.000,3,";

        // The file has one header line plus seven data rows; the download test below gets 7 lines
        // because it asks for no header.
        assertEquals(8, rows.size());
        // Splitting on commas gives 18 columns only because no header name holds a comma.
        assertEquals(18, rows.get(0).split(",").length);
        // The 33 characters are exactly the first three header names and their two commas.
        assertEquals("Node Id,Parent Node Id,Sample Key", rows.get(0).substring(0, 33));
        // Node 1 has parent 0 and an empty parent service column, which marks a top-level call.
        assertEquals("1,0" + common + "Orders/orders.flow:submit,,10,6,5000,2000000000,100,1500,50000000,600000000,ann;bob",
            rows.get(1));
        // Node 3 names node 1 as its parent, and its parent service column repeats node 1's
        // service.
        assertEquals("3,1" + common + "Audit/audit.log:write,Orders/orders.flow:submit,10,1,500,100000000,20,80,5000000,15000000,ann;bob",
            rows.get(3));
        // a user name holding "," quotes the column, one holding ";" is quoted within it
        assertEquals("5,0" + common + "Audit/audit.log:write,,2,0,100,20000000,40,60,8000000,12000000,\"smith, j;'ops;batch'\"",
            rows.get(5));
    }

    @Test
    public void csvDownloadIsReturnedAndANameLeadingOutOfDirIsRefused() throws Exception
    {
        // With `isDownload` set, the CSV text comes back in the output instead of being written to
        // a file.
        String content = (String)get(invoke("wia.issprofiler.export.to_csv:writeToFile", document("snapshot",
            Fixtures.snapshot("/snapshot.xml"), "targetFileName", "download.csv", "isDownload", "true",
            "dir", sDir.getPath())), "downloadableContent");

        // No `withHeaders` is given, so only the seven data rows are returned.
        assertEquals(7, content.split(System.lineSeparator()).length);
        assertFalse(new File(sDir, "download.csv").exists());
        try
        {
            // The name `../escape.csv` resolves outside `dir`, so the service must throw rather
            // than write.
            invoke("wia.issprofiler.export.to_csv:writeToFile", document("snapshot", Fixtures.snapshot("/snapshot.xml"),
                "targetFileName", "../escape.csv", "dir", sDir.getPath()));
            fail("written outside dir");
        }
        catch (ServiceException e)
        {
            // The message echoes the target name exactly as it was passed.
            assertEquals("Target file name must stay inside the target directory: ../escape.csv", e.getMessage());
        }
    }

    @Test
    public void jsonIsWrittenIntoDir() throws Exception
    {
        invoke("wia.issprofiler.export.to_json:writeToFile", document("dir", sDir.getPath(), "targetFileName", "view.json",
            "json", "{\"SampleKey\":\"sample-a\"}"));
        // The file bytes must equal the input text, so nothing such as a trailing newline or
        // reformatting may be added.
        assertEquals("{\"SampleKey\":\"sample-a\"}", new String(Files.readAllBytes(new File(sDir, "view.json").toPath())));
    }
}
