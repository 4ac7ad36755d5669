/*
 * Runs the benchmark on the host device through MidletHost and reads the results screen as text,
 * with MidletHost.row picking one value per label. The full run checks that each score is a
 * number, then opens each detail page from the result commands and returns with Back. The two
 * abort tests stop the run on the PNG screen with the Abort command and on the 3D fill scene with
 * the FIRE key. Which scores are numbers and which are N/A after an abort shows the order of the
 * runs: JVM before PNG, PNG before 3D.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Run Benchmark on the host: the results screen, its details, and abort. */
public class RunBenchmarkTest {
    static void assertNumber(String value) {
        // Accepts only digits and dots, so null, N/A, an empty value or a minus sign fail;
        // NoM3gTest uses it too.
        assertTrue("a value, not " + value, value != null && value.matches("[0-9.]+"));
    }

    @Test
    public void fullRunShowsScoresAndDetails() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        host.press("Run Benchmark");
        host.waitForState(3, 120000);
        String text = host.text();
        assertTrue(text.indexOf("Benchmark Results") >= 0);
        // Any '#' in the results text is taken as a mismatch mark.
        assertTrue("no mismatch", text.indexOf('#') < 0);
        assertNumber(MidletHost.row(text, "Benchmark Score"));
        assertNumber(MidletHost.row(text, "JVM Score"));
        assertNumber(MidletHost.row(text, "PNG Score"));
        assertNumber(MidletHost.row(text, "3D Score"));
        assertArrayEquals(new String[] {"Submit", "JVM Test Results", "PNG Test Results",
            "3D Test Results", "Back"}, host.labels());

        // the decode step of the PNG run is redirected to the decoding test
        host.press("PNG Test Results");
        host.waitForState(3, 10000);
        text = host.text();
        assertTrue(text.indexOf("PNG Results") >= 0);
        assertNumber(MidletHost.row(text, "PNG Encoding"));
        assertNumber(MidletHost.row(text, "PNG Decoding"));
        host.press("Back");
        host.waitForState(3, 10000);
        assertTrue(host.text().indexOf("Benchmark Results") >= 0);

        host.press("3D Test Results");
        host.waitForState(3, 10000);
        text = host.text();
        assertNumber(MidletHost.row(text, "Fill Rate"));
        assertNumber(MidletHost.row(text, "Game Scene"));
        assertNumber(MidletHost.row(text, "Game Scene HD"));
        host.press("Back");
        host.press("JVM Test Results");
        host.waitForState(3, 10000);
        assertNumber(MidletHost.row(host.text(), "Integer Scrambling"));
    }

    @Test
    public void abortOnTheTestCanvasEndsTheRun() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        host.press("Run Benchmark");
        host.waitForScreen("pngtest.PngTest", 60000);
        host.press("Abort");
        host.waitForState(3, 60000);
        String text = host.text();
        assertTrue(text.indexOf("(Test aborted by user.)") >= 0);
        assertTrue(MidletHost.row(text, "Benchmark Score").equals("N/A"));
        assertTrue(MidletHost.row(text, "PNG Score").equals("N/A"));
        assertNumber(MidletHost.row(text, "JVM Score"));
        // 3D is N/A because the abort on the PNG screen ends the run before the 3D tests.
        assertTrue("the 3D tests did not run", MidletHost.row(text, "3D Score").equals("N/A"));
    }

    @Test
    public void keyOnA3dSceneEndsTheRun() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        host.press("Run Benchmark");
        host.waitForScreen("scene3d.FillTest", 60000);
        // A key press, not a command, on the 3D scene is what stops the run here.
        host.keyPressed(Canvas.FIRE);
        host.waitForState(3, 60000);
        String text = host.text();
        assertTrue(text.indexOf("(Test aborted by user.)") >= 0);
        assertTrue(MidletHost.row(text, "3D Score").equals("N/A"));
    }
}
