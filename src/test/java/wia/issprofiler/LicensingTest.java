/*
 * Checks the licensing services on a fresh home with no key installed. Licence info reports the
 * licence as invalid, isValidKey refuses a key and says why, and setLicenseKey throws a
 * ServiceException for both a non-empty and an empty key. Afterwards the installed state is still
 * invalid. The licence helper calls one licensing service and returns its LicenseInfo document.
 */
package wia.issprofiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static standin.Example.document;
import static standin.Example.get;
import static standin.Example.invoke;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

import org.junit.BeforeClass;
import org.junit.Test;

public class LicensingTest
{
    @BeforeClass
    public static void startServer() throws Exception
    {
        Fixtures.startServer(LicensingTest.class);
    }

    /**
     * Input is given as alternating key and value arguments for document.
     */
    private static IData licence(String service, Object... input) throws Exception
    {
        return (IData)get(invoke("wia.issprofiler.licensing:" + service, document(input)), "LicenseInfo");
    }

    @Test
    public void noLicenceIsInstalledAndEveryKeyIsRefused() throws Exception
    {
        // Even with resetSVTTop set, the info reports an invalid licence, limited volume and no
        // customer.
        IData installed = licence("getLicenseInfo", "resetSVTTop", Boolean.TRUE);

        assertEquals(Boolean.FALSE, get(installed, "isValid"));
        assertEquals(Boolean.FALSE, get(installed, "isUnlimitedServiceVolume"));
        assertEquals("No licence key is installed.", get(installed, "statusMessage"));
        assertNull(get(installed, "customerName"));

        // A non-blank key is refused because it cannot be verified; a key of one space gets the
        // "required" message instead.
        IData checked = licence("isValidKey", "key", "ACME-0001-ENTERPRISE");

        assertEquals(Boolean.FALSE, get(checked, "isValid"));
        assertEquals("The licence key was refused by ISSPROF: it cannot be verified.", get(checked, "statusMessage"));
        assertEquals("A licence key is required.", get(licence("isValidKey", "key", " "), "statusMessage"));

        for (String key : new String[] {"ACME-0001-ENTERPRISE", ""})
        {
            try
            {
                invoke("wia.issprofiler.licensing:setLicenseKey", document("key", key));
                fail("key accepted: " + key);
            }
            catch (ServiceException e)
            {
                // The expected message depends on the key: the empty key is reported as missing,
                // the other as not verifiable.
                assertEquals(key.isEmpty() ? "A licence key is required." : "The licence key was refused by ISSPROF: it cannot be verified.",
                    e.getMessage());
            }
        }
        // Nothing from the refused keys was stored.
        assertEquals(Boolean.FALSE, get(licence("getLicenseInfo"), "isValid"));
    }
}
