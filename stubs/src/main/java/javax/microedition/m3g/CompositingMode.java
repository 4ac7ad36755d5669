/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int REPLACE = 68;

    private boolean colorWrite = true;
    private boolean depthTest = true;
    private boolean alphaWrite = true;
    private int blending = REPLACE;

    public void setColorWriteEnable(boolean enable) {
        colorWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setAlphaWriteEnable(boolean enable) {
        alphaWrite = enable;
    }

    public void setBlending(int mode) {
        // Any mode kept; M3G throws IllegalArgumentException.
        blending = mode;
    }
}
