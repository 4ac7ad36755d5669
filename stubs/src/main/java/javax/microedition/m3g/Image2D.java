/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int RGBA = 100;

    private final int format;
    private final Object image;

    /**
     * Unlike M3G, format and image go unchecked.
     */
    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
