/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;

    private int shading = SHADE_SMOOTH;
    private boolean perspectiveCorrection;
    private boolean localCameraLighting;
    private boolean twoSidedLighting;

    /**
     * Unlike M3G, takes any mode without throwing.
     */
    public void setShading(int mode) {
        shading = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    public void setLocalCameraLightingEnable(boolean enable) {
        localCameraLighting = enable;
    }

    public void setTwoSidedLightingEnable(boolean enable) {
        twoSidedLighting = enable;
    }
}
