/*
 * Checks two utility services: deleteAllFiles, which empties a folder or creates it, and
 * getFilteredPackageNames, which filters package names by regex patterns. In exclude mode, the
 * default, names that match are dropped; with isExclude false, only names that match are kept.
 */
package wia.issprofiler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.data.IData;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

public class UtilTest
{
    private static File sHome;

    @BeforeClass
    public static void startServer() throws Exception
    {
        sHome = Fixtures.startServer(UtilTest.class);
    }

    @Test
    public void deleteAllFilesEmptiesTheFolderOrCreatesIt() throws Exception
    {
        File folder = new File(sHome, "exports");

        // The folder does not exist at first; the call creates it.
        invoke("wia.issprofiler.util:deleteAllFiles", document("dir", folder.getPath()));
        assertTrue(folder.isDirectory());
        new File(folder, "a.csv").createNewFile();
        new File(folder, "b.json").createNewFile();
        invoke("wia.issprofiler.util:deleteAllFiles", document("dir", folder.getPath()));
        // Both files are removed and the folder stays, since list would return null if it were
        // gone.
        assertEquals(0, folder.list().length);
    }

    private static String[] packages(Object... input) throws Exception
    {
        return (String[])get(invoke("wia.issprofiler.util:getFilteredPackageNames", document(input)), "packageNames");
    }

    private static IData[] patterns(String... patterns)
    {
        IData[] list = new IData[patterns.length];

        // Keys run "#0", "#1" and so on; they are given only to fill the pattern entries.
        for (int i = 0; i < patterns.length; i++) list[i] = document("key", "#" + i, "pattern", patterns[i]);
        return list;
    }

    @Test
    public void packagesAreExcludedOrIncludedByPattern() throws Exception
    {
        String[] all = {"WmRoot", "WiaEcosys", "WiaUtil", "WiaServiceProfiler"};

        // ^WiaE drops WiaEcosys and Util$ drops WiaUtil; the other two names keep their order.
        assertArrayEquals(new String[] {"WmRoot", "WiaServiceProfiler"}, packages("patternList", patterns("^WiaE", "Util$")));
        assertArrayEquals(new String[] {"WiaEcosys", "WiaUtil"},
            packages("isExclude", Boolean.FALSE, "patternList", patterns("^WiaE", "Util$")));
        // An empty pattern list excludes nothing, so all four names are returned in order.
        assertArrayEquals(all, packages("patternList", patterns()));
        // Include mode with no list keeps nothing and gives an empty array, not null.
        assertArrayEquals(new String[0], packages("isExclude", Boolean.FALSE));
    }
}
