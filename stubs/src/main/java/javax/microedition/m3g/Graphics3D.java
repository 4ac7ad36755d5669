/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps the bound target and the camera; clear fills the viewport with the background colour,
 * render draws nothing.
 */
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;
    private int viewX, viewY, viewWidth, viewHeight;
    private Camera camera;
    private Transform cameraTransform;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** The standard keys, with this stand-in's own values. */
    public static Hashtable getProperties() {
        Hashtable properties = new Hashtable();
        properties.put("supportAntialiasing", Boolean.FALSE);
        properties.put("supportTrueColor", Boolean.FALSE);
        properties.put("supportDithering", Boolean.FALSE);
        properties.put("supportMipmapping", Boolean.FALSE);
        properties.put("supportPerspectiveCorrection", Boolean.FALSE);
        properties.put("supportLocalCameraLighting", Boolean.FALSE);
        properties.put("maxLights", new Integer(8));
        properties.put("maxViewportDimension", new Integer(1024));
        properties.put("maxTextureDimension", new Integer(256));
        properties.put("maxSpriteCropDimension", new Integer(256));
        properties.put("maxTransformsPerVertex", new Integer(2));
        properties.put("numTextureUnits", new Integer(2));
        return properties;
    }

    public void bindTarget(Object target) {
        // Only a Graphics target works here, though M3G also accepts an Image2D; a second bind is
        // not refused, as M3G does with IllegalStateException.
        this.target = (Graphics) target;
        setViewport(0, 0, this.target.getClipWidth(), this.target.getClipHeight());
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
        viewX = x;
        viewY = y;
        viewWidth = width;
        viewHeight = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        this.cameraTransform = transform;
    }

    public void clear(Background background) {
        target.setColor(background == null ? 0 : background.getColor());
        target.fillRect(viewX, viewY, viewWidth, viewHeight);
    }

    public void render(World world) {
    }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance,
            Transform transform) {
    }
}
