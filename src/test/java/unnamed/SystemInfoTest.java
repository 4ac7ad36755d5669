/*
 * Opens System Info from the menu on the host device and reads each page as text through
 * MidletHost. openMainPage gets the main page, openPage presses a group label and waits for that
 * group's heading, and backToMainPage returns and checks the main heading. The tests check the API
 * versions, the command labels, an empty page for an absent API, and values from the Display and
 * 3D Graphics pages.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** System Info through the MIDlet's commands on the host. */
public class SystemInfoTest {
    private static MidletHost openMainPage() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        host.press("System Info");
        host.waitForState(3, 10000);
        return host;
    }

    private static String openPage(MidletHost host, String label) throws Exception {
        host.press(label);
        long end = System.currentTimeMillis() + 10000;
        // Waits for this group's heading before state 3, so the text returned belongs to the
        // requested page; it fails after 10000 milliseconds.
        while (host.text() == null
            || host.text().indexOf("System Information (" + label + ")") < 0) {
            assertTrue("page " + label, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        host.waitForState(3, 10000);
        return host.text();
    }

    private static void backToMainPage(MidletHost host) throws Exception {
        host.press("Back");
        host.waitForState(3, 10000);
        assertTrue(host.text().indexOf("<U>System Information</U>") >= 0);
    }

    @Test
    public void mainPageShowsVersionsAndOffersGroupPages() throws Exception {
        MidletHost host = openMainPage();
        String text = host.text();
        assertEquals("v2.0", MidletHost.row(text, "MIDP"));
        assertEquals("v1.1", MidletHost.row(text, "CLDC"));
        assertEquals("v1.1", MidletHost.row(text, "3D API"));
        assertEquals("Not Supported", MidletHost.row(text, "Multimedia API"));
        assertArrayEquals(new String[] {"Display", "3D Graphics", "Multimedia", "File Access",
            "Other", "Back"}, host.labels());

        // a group whose API is absent has an empty page
        text = openPage(host, "Multimedia");
        // No table row means the page lists no properties.
        assertTrue(text.indexOf("<TR>") < 0);
        backToMainPage(host);
    }

    @Test
    public void uiPageHasTheFullScreenSize() throws Exception {
        MidletHost host = openMainPage();
        String text = openPage(host, "Display");
        assertEquals("176 Pixels", MidletHost.row(text, "Full Screen Width"));
        assertEquals("220 Pixels", MidletHost.row(text, "Full Screen Height"));
        assertEquals("176 Pixels", MidletHost.row(text, "Limited Screen Height"));
        // Expected values end in a space where no unit follows the number.
        assertEquals("256 ", MidletHost.row(text, "Alpha Levels"));
        backToMainPage(host);
    }

    @Test
    public void m3gPageHasTheApiProperties() throws Exception {
        MidletHost host = openMainPage();
        String text = openPage(host, "3D Graphics");
        assertEquals("2 ", MidletHost.row(text, "Texture Units"));
        assertEquals("8 ", MidletHost.row(text, "Max. Lights"));
        assertEquals("not supported", MidletHost.row(text, "Bilinear Filtering"));
    }
}
