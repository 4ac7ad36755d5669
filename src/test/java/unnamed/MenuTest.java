/*
 * Walks the main menu on the host. Help and About each open a text screen, and Back returns to the
 * menu. Exit then destroys the MIDlet. The test waits for state 3 after a text screen opens and
 * for state 1 after returning to the menu.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Start, menu, Help, About and Exit on the host. */
public class MenuTest {
    private static final String[] MENU = {"Run Benchmark", "System Info", "Help", "About", "Exit"};

    @Test
    public void menuHelpAboutAndExit() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        assertArrayEquals(MENU, host.labels());
        assertNull("no notice where the 3D API is present", host.text());

        host.press("Help");
        host.waitForState(3, 10000);
        assertTrue(host.text().indexOf("<U>Help</U>") >= 0);
        assertTrue(java.util.Arrays.asList(host.labels()).contains("Back"));
        Object popup = MidletHost.get(host.canvas(), "popup");
        // keyPressed sleeps half a second after queueing each key, which gives the canvas time to
        // handle it before scrollPos is read.
        host.keyPressed(Canvas.DOWN);
        assertTrue("the text scrolls down", ((Integer) MidletHost.get(popup, "scrollPos")).intValue() > 0);
        host.keyPressed(Canvas.UP);
        assertEquals(0, ((Integer) MidletHost.get(popup, "scrollPos")).intValue());
        host.press("Back");
        host.waitForState(1, 10000);
        assertArrayEquals(MENU, host.labels());

        host.press("About");
        host.waitForState(3, 10000);
        assertTrue(host.text().indexOf("<U>About</U>") >= 0);
        host.press("Back");
        host.waitForState(1, 10000);

        host.press("Exit");
        // Exit must set the MIDlet's destroyed field and also leave MicroEmulator with a different
        // current MIDlet.
        assertTrue(((Boolean) MidletHost.get(host.midlet, "destroyed")).booleanValue());
        assertNotSame(host.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
