/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int firstIndex;
    private final int[] stripLengths;

    /**
     * Unlike M3G, no length or range checks.
     */
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
