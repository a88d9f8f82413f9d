/*
 * Sets, saves and reads profiler properties, which are stored in config/wia/issprof.cnf under the
 * server home. It also checks that load replaces values already in memory only when forced.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import java.io.File;
import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

public class PropertiesTest
{
    private static File sHome;

    @BeforeClass
    public static void startServer() throws Exception
    {
        sHome = Fixtures.startServer(PropertiesTest.class);
    }

    /**
     * Builds name followed by any extra key and value pairs, then returns the value from the
     * output.
     */
    private static Object property(String name, Object... more) throws Exception
    {
        Object[] input = new Object[more.length + 2];

        input[0] = "name";
        input[1] = name;
        System.arraycopy(more, 0, input, 2, more.length);
        return get(invoke("wia.issprofiler.properties:getProperty", document(input)), "value");
    }

    @Test
    public void propertiesAreSetSavedAndReloadedFromTheFile() throws Exception
    {
        invoke("wia.issprofiler.properties:setProperty", document("name", "sample.size", "value", "100"));
        assertEquals("100", property("sample.size"));
        invoke("wia.issprofiler.properties:save", document());

        // a missing property reloads the file once, then takes the default
        assertEquals("none", property("missing", "default", "none"));
        // With no default given, a missing property is null.
        assertEquals(null, property("missing"));
        // The saved value is still there after the file was read again for the missing name.
        assertEquals("100", property("sample.size"));

        // Memory now holds 200 while the file says 300. A plain load keeps 200; only a forced load
        // reads the file and gives 300.
        invoke("wia.issprofiler.properties:setProperty", document("name", "sample.size", "value", "200"));
        try (FileWriter file = new FileWriter(new File(sHome, "config/wia/issprof.cnf")))
        {
            file.write("sample.size=300\n");
        }
        invoke("wia.issprofiler.properties:load", document());
        assertEquals("200", property("sample.size"));
        invoke("wia.issprofiler.properties:load", document("forced", Boolean.TRUE));
        assertEquals("300", property("sample.size"));
    }
}
