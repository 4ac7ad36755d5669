/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

public class Camera extends Node {
    private final Transform projection = new Transform();

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        // Arguments ignored, identity stored, unlike M3G's perspective matrix.
        projection.setIdentity();
    }

    public void setGeneric(Transform transform) {
        projection.set(transform);
    }

    /** Copies the projection into the transform; 0 for a generic projection. */
    public int getProjection(Transform transform) {
        if (transform != null) {
            transform.set(projection);
        }
        return 0;
    }
}
