/*
 * Starts the MIDlet on a host device without the 3D API and drives it by command labels through
 * MidletHost. The first test checks that the 3D notice appears at start and is not shown again.
 * The second checks that a benchmark run there marks the 3D and overall scores N/A while the JVM
 * and PNG scores stay numbers, using RunBenchmarkTest.assertNumber for the number check.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Without the 3D API the menu shows its notice once. */
public class NoM3gTest {
    @Test
    public void noticeComesOnce() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.NO_M3G_DEVICE);
        host.waitForState(3, 10000);
        assertTrue(host.text().indexOf("Mobile 3D Graphics") >= 0);
        host.press("Ok");
        host.waitForState(1, 10000);
        host.press("About");
        host.waitForState(3, 10000);
        host.press("Back");
        host.waitForState(1, 10000);
        // Back from About brings the menu with no text, so the 3D notice has not come back.
        assertNull(host.text());
        assertArrayEquals(new String[] {"Run Benchmark", "System Info", "Help", "About", "Exit"},
            host.labels());
    }

    /** The 3D tests are skipped; as they count in the score, the total is not valid. */
    @Test
    public void runSkips3dAndInvalidatesTheScore() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.NO_M3G_DEVICE);
        host.press("Ok");
        host.waitForState(1, 10000);
        host.press("Run Benchmark");
        host.waitForState(3, 120000);
        String text = host.text();
        assertEquals("N/A", MidletHost.row(text, "3D Score"));
        assertEquals("N/A", MidletHost.row(text, "Benchmark Score"));
        RunBenchmarkTest.assertNumber(MidletHost.row(text, "JVM Score"));
        RunBenchmarkTest.assertNumber(MidletHost.row(text, "PNG Score"));
        assertTrue(text.indexOf("aborted") < 0);
    }
}
