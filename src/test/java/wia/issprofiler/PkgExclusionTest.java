/*
 * Takes the package-exclusion pattern list through being added to, disabled, removed, filtered,
 * saved and reloaded. setPatterns applies changes only when the patternLoadId from getPatterns is
 * passed back, and each entry gets a "#n" key in the order it was added. The patterns helper
 * renders the list as one string, so each state can be checked with a single comparison.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.data.IData;

import org.junit.BeforeClass;
import org.junit.Test;

public class PkgExclusionTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        Fixtures.startServer(PkgExclusionTest.class);
    }

    /** The patterns as "key=pattern" with " (disabled)" where disabled. */
    private static String patterns(IData out)
    {
        StringBuilder text = new StringBuilder();
        IData[] list = (IData[])get(out, "patternList");

        // A null list, as on a fresh home, renders as an empty string; the null check comes before
        // length is read.
        for (int i = 0; null != list && i < list.length; i++)
        {
            text.append(i == 0 ? "" : ", ").append(get(list[i], "key")).append('=').append(get(list[i], "pattern"));
            // The disabled flag is compared as the string "true".
            if ("true".equals(get(list[i], "disabled"))) text.append(" (disabled)");
        }
        return text.toString();
    }

    private static IData set(Object... input) throws Exception
    {
        return invoke("wia.issprofiler.pkg_exclusion:setPatterns", document(input));
    }

    @Test
    public void patternsAreAddedDisabledRemovedSavedAndReloaded() throws Exception
    {
        IData out = invoke("wia.issprofiler.pkg_exclusion:getPatterns", document());

        // A fresh home has no patterns but still issues a load id.
        assertNull(get(out, "patternList"));

        String loadId = (String)get(out, "patternLoadId");

        // without the load id the changes, the new pattern too, are refused
        out = set("newPattern", "^Wm.*");
        // Without the id, the new pattern is not added either, and the list stays empty.
        assertTrue(((String)get(out, "message")).startsWith("Invalid pattern Internal Load Id."));
        assertEquals("", patterns(out));

        out = set("patternLoadId", loadId, "newPattern", "^Wm.*");
        assertEquals("#1=^Wm.*", patterns(out));
        out = set("patternLoadId", loadId, "newPattern", "^Wia.*");
        assertNull(get(out, "message"));
        // One call adds #3 and disables #1.
        out = set("patternLoadId", loadId, "newPattern", "^Default$", "disablePatternKeyList", new String[] {"#1"});
        assertEquals("#1=^Wm.* (disabled), #2=^Wia.*, #3=^Default$", patterns(out));

        // With a wrong id, the removal and the new pattern are both refused.
        out = set("patternLoadId", "stale", "removePatternKeyList", new String[] {"#2"}, "newPattern", "^Stale$");
        assertTrue(((String)get(out, "message")).startsWith("Invalid pattern Internal Load Id."));
        out = set("patternLoadId", loadId, "removePatternKeyList", new String[] {"#2"}, "disablePatternKeyList",
            new String[] {"#1"});
        // Sending #1 to disable again leaves it disabled; after #2 is removed, #3 keeps its key.
        assertEquals("#1=^Wm.* (disabled), #3=^Default$", patterns(out));
        // The active list leaves out disabled entries.
        assertEquals("#3=^Default$", patterns(invoke("wia.issprofiler.pkg_exclusion:getActivePatterns", document())));

        invoke("wia.issprofiler.pkg_exclusion:savePatterns", document());
        set("patternLoadId", loadId, "newPattern", "^Unsaved$");
        invoke("wia.issprofiler.pkg_exclusion:loadPatterns", document());
        // loadPatterns drops the unsaved ^Unsaved$ entry and numbers the saved entries again, so
        // ^Default$ goes from #3 to #2.
        assertEquals("#1=^Wm.* (disabled), #2=^Default$",
            patterns(invoke("wia.issprofiler.pkg_exclusion:getPatterns", document())));
    }
}
