/*
 * Checks how a Measurement prints its value and how TextWrapper lays out and paints markup at a
 * screen size of 176 × 220. The host is started once for the class.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.MidletHost;

/** How results read on the text screens: their values, and the wrapped, painted markup. */
public class ResultTextTest {
    private static final int WIDTH = 176;
    private static final int HEIGHT = 220;

    @BeforeClass
    public static void startHost() throws Exception {
        MidletHost.start(MidletHost.DEVICE);
    }

    private static TextWrapper wrap(String markup) {
        return new TextWrapper(new StringBuffer(markup), 0, markup.length(), WIDTH, HEIGHT);
    }

    @Test
    public void aValueUnderOneUnitKeepsItsSign() {
        StringBuffer text = new StringBuffer();
        // A value of -5 with one decimal prints as -0.5, although its integer part, 0, carries no
        // sign of its own.
        new Measurement(1, -5, (byte) 1, (byte) 0, (byte) 0, (byte) 0, 0L, 0).appendTo(text);
        assertEquals("-0.5", text.toString());
    }

    /**
     * Neither call asserts anything; the timeout fails the test if layout does not finish.
     */
    @Test(timeout = 10000)
    public void tablesLayOut() {
        wrap("<TABLE></TABLE>");
        // text that wraps in a later column
        wrap("<TABLE><TR><TD>Widefirstcolumnword</TD>"
            + "<TD>a b c d e f g h i j k l m n o p q r s t u v w x y z</TD></TR></TABLE>");
    }

    @Test
    public void aClipBelowTheTopIsPainted() {
        StringBuffer markup = new StringBuffer();
        // Thirty paragraphs make the text reach below y = 150, where the clip starts.
        for (int i = 0; i < 30; i++) {
            markup.append("<P>Line of the text</P>");
        }
        TextWrapper text = wrap(markup.toString());
        Image image = Image.createImage(WIDTH, HEIGHT);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.setClip(0, 150, WIDTH, HEIGHT - 150);
        text.paint(g);
        int[] pixels = new int[WIDTH * (HEIGHT - 150)];
        image.getRGB(pixels, 0, WIDTH, 0, 150, WIDTH, HEIGHT - 150);
        boolean drawn = false;
        for (int i = 0; i < pixels.length; i++) {
            // A new mutable image is white, so any pixel whose colour bits differ from white was
            // drawn by paint inside the clip; the mask drops the alpha byte.
            drawn |= (pixels[i] & 0xffffff) != 0xffffff;
        }
        assertTrue("text in the clip", drawn);
    }
}
