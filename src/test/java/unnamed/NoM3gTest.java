package unnamed;

import static org.junit.Assert.assertArrayEquals;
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
        assertNull(host.text());
        assertArrayEquals(new String[] {"Run Benchmark", "System Info", "Help", "About", "Exit"},
            host.labels());
    }
}
