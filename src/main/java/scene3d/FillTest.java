/*
 * Measures 3D fill rate by drawing one texture-mapped triangle that covers the viewport, with one
 * texture layer or, when the device has more than one texture unit, two. activate builds the
 * camera, geometry, textures and appearance, and it must run first because renderFrame,
 * createSteps and updateTexCoords all use the arrays it allocates. On each frame renderFrame
 * rotates the texture coordinates of each layer in place and renders. createSteps resets those
 * coordinates, runs the scene through the superclass and turns the frame rate into a
 * pixels-per-second result. destroy drops the references again.
 */
package scene3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import lib.Measurement;
import lib.Module;
import lib.TestImpl;

/**
 * Measures the 3D graphics fillrate using a texture mapped plane
 */
public final class FillTest extends Scene implements Module, TestImpl {

    /**
     * 2 when the device reports more than one texture unit, else 1. Every layer textures every
     * covered pixel, so createSteps multiplies the pixel count by it.
     */
    private int layerCount;
    
    private VertexBuffer vertexBuffer;
    private IndexBuffer indexBuffer;
    
    private Camera camera;
    
    private VertexArray texCoords0;
    private VertexArray texCoords1;
    private Appearance appearance;

    private Transform renderTransform = new Transform();
    private Transform cameraTransform = new Transform();
    private Transform transform1 = new Transform();
    private Transform transform2 = new Transform();

    private Image sourceImage;

    /** Share of the viewport that the plane covers: the whole of it. */
    private final float scale = 1f;

    private final PolygonMode polygonMode;
    private final CompositingMode compositingMode;

    /**
     * Transform.transform writes four floats (x, y, z, w) per vertex, so three vertices need 12
     * slots. renderFrame reads back only slots i*4 and i*4+1, the s and t of vertex i.
     */
    float[] transformedCoords = new float[12]; // data for Transform.transform()
    short[] texCoordData0 = null; // layer 0 texture coordinate storage
    short[] texCoordData1 = null; // layer 1 texture coordinate storage

    public FillTest() {
        new Background(); // created once; the instance is not kept
        polygonMode = new PolygonMode();
        compositingMode = new CompositingMode();
    }
    
    public final Measurement[] createSteps(String testName) {
        
        // renderFrame writes rotated coordinates back into the arrays on every frame, so the
        // rotation builds up. Resetting here makes each measurement start from the same texture
        // placement.
        updateTexCoords();
        
        super.runScene();
        // the pixels in the viewport that computeViewport set
        final int baseRate = viewWidth * viewHeight;
        
        // Frames per second times pixels per frame times layers. For example, a 240x320 viewport
        // (76800 pixels) at 20 fps with 2 layers gives 3072000, which is stored below as 3072
        // after the division by 1000. scale is 1, so it leaves the product unchanged.
        int pps = (int) ((fps * scale * baseRate) * layerCount);
        
        // Bit 8 marks an active scene. Bit 0x40 is added when bit 0x20 of the scene state is set.
        byte flags = 0;
        if (active) {
            flags = 8;
        }
        if ((state & 0x20) != 0) {
            flags |= 0x40;
        }
        
        // The result is reported together with the shading choice that was used to render it.
        return new Measurement[] {
            new Measurement(sysInfo.getResultId(testName), pps / 1000, (byte) 0, (byte) 1,
                    (byte) 11, flags, sceneLength, (int) frameCount),
            shading
        };
    }
    
    /**
     * Writes back the same starting coordinates that activate sets up. It dereferences the arrays
     * that activate creates, so activate must have run first.
     */
    private void updateTexCoords() {
        
        texCoordData0[0] = 1000;
        texCoordData0[1] = 0;
        texCoordData0[2] = -1000;
        texCoordData0[3] = 0;
        texCoordData0[4] = 1000;
        texCoordData0[5] = 2000;
        
        texCoordData1[0] = 1000;
        texCoordData1[1] = 0;
        texCoordData1[2] = -1000;
        texCoordData1[3] = 0;
        texCoordData1[4] = 1000;
        texCoordData1[5] = 2000;
        
        // Uploads three vertices (six shorts / 2 components) into each VertexArray, so the next
        // render uses the reset values.
        texCoords0.set(
                0, texCoordData0.length / 2, texCoordData0);
        texCoords1.set(
                0, texCoordData1.length / 2, texCoordData1);
    }
    
    public final void activate() {
        super.activate();
        
        // T(p)·R·T(-p) rotates about the pivot p = (750, 250), which is (0.75, 0.25) in texture
        // units after the 0.001 scale. Applied once per frame, it turns layer 0 by 1 degree each
        // frame.
        transform1.postTranslate(750, 250, 0);
        transform1.postRotate(1, 0, 0, 1);
        transform1.postTranslate(-750, -250, 0);
        
        // Same pivot as transform1, but layer 1 turns 5 degrees per frame, so the two layers move
        // against each other.
        transform2.postTranslate(750, 250, 0);
        transform2.postRotate(5, 0, 0, 1);
        transform2.postTranslate(-750, -250, 0);
        
        layerCount = m3gInfo.numTextureUnits > 1 ? 2 : 1;
        
        // create the camera but don't rotate it
        camera = new Camera();
        // The camera sits at (5, 5, 30) and looks down the negative Z axis. The perspective is a
        // 19 degree field of view, aspect ratio 1, near plane 1 and far plane 1000.
        cameraTransform.postTranslate(5f, 5f, 30f);
        graphics3D.setCamera(camera, cameraTransform);
        camera.setPerspective(19f, 1f, 1f, 1000f);
        
        // a plane using tri strips that is scaled and looks into the Z axis
        // along ZMAX
        short[] verts = {
            10, 10, 0,
            -10, 10, 0,
            10, -10, 0,
        };
        // Three vertices, three components each, with 2 bytes per component to match the short
        // data.
        VertexArray coordinatePositions = new VertexArray(verts.length / 3, 3, 2);
        coordinatePositions.set(0, verts.length / 3, verts);
        
        // light from 0,0,1
        byte[] normals = {
            0, 0, 1,
            0, 0, 1,
            0, 0, 1,
        };
        VertexArray normalArray = new VertexArray(normals.length / 3, 3, 1);
        normalArray.set(0, normals.length / 3, normals);
        
        // The values are in thousandths, because the vertex buffer applies a 0.001 scale. The
        // three vertices map to (1, 0), (-1, 0) and (1, 2) in texture space, a range wider than
        // one texture, so WRAP_REPEAT tiles the image across the triangle.
        texCoordData0 = new short[] {
            1000, // s
            0, // t
            
            -1000, // s
            0, // t
            
            1000, // s
            2000, // t
        };
        
        texCoordData1 = new short[] {
            1000, // s
            0, // t
            
            -1000, // s
            0, // t
            
            1000, // s
            2000, // t
        };
        
        // set up the two texcoord vertex arrays, one per texture layer.
        // their data is reset when a measurement is taken
        
        texCoords0 = new VertexArray(texCoordData0.length / 2, 2, 2);
        texCoords1 = new VertexArray(texCoordData1.length / 2, 2, 2);
        
        texCoords0.set(
                0, texCoordData0.length / 2, texCoordData0);
        texCoords1.set(
                0, texCoordData1.length / 2, texCoordData1);
        
        vertexBuffer = new VertexBuffer();
        vertexBuffer.setPositions(coordinatePositions, 1.f, null);
        // A scale of 0.001 turns the short values into texture units. Layer 1 gets coordinates
        // only when a second unit exists.
        vertexBuffer.setTexCoords(0, texCoords0, 0.001f, null);
        if(layerCount > 1) {
            vertexBuffer.setTexCoords(1, texCoords1, 0.001f, null);
        }
        
        // rendered with a single triangle strip
        int[] stripLengths = { 3 };
        // Start index 0 with one strip of length 3 gives the implicit indices 0, 1, 2, which is a
        // single triangle.
        indexBuffer = new TriangleStripArray(0, stripLengths);
        
        sourceImage = null;
        try {
            // If loadImage returns null, the getWidth call throws. That throw, like any load
            // exception, is reported as the single "Image load failed" error.
            sourceImage = sysInfo.loadImage("/fill.png");
            sourceImage.getWidth();
            sourceImage.getHeight();
        } catch (Exception e) {
            throw new RuntimeException("Image load failed");
        }
        
        Image2D image;
        image = new Image2D(Image2D.RGBA, sourceImage);
        
        Texture2D texture0 = new Texture2D(image);
        // Layer 0 replaces the fragment colour with the texel, and layer 1 then multiplies its
        // texel into that result. Nearest filtering is used for both the level and the image
        // filter.
        texture0.setBlending(Texture2D.FUNC_REPLACE);
        texture0.setFiltering(
                Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        texture0.setWrapping(
                Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        
        Texture2D texture1 = new Texture2D(image);
        texture1.setBlending(Texture2D.FUNC_MODULATE);
        texture1.setFiltering(
                Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
        texture1.setWrapping(
                Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
        
        appearance = new Appearance();
        appearance.setTexture(0, texture0);
        if(layerCount > 1) {
            appearance.setTexture(1, texture1);
        }
        
        // Perspective correction is off, and the shading choice comes from the shading setting,
        // where value 0 means flat shading.
        polygonMode.setPerspectiveCorrectionEnable(false);
        polygonMode.setShading(shading.value == 0 ? PolygonMode.SHADE_FLAT : PolygonMode.SHADE_SMOOTH);
        polygonMode.setLocalCameraLightingEnable(false);
        polygonMode.setTwoSidedLightingEnable(false);
        appearance.setPolygonMode(polygonMode);
        
        compositingMode.setColorWriteEnable(true);
        // With depth testing off and REPLACE blending, each covered pixel is written once with the
        // textured colour, whatever was drawn there before.
        compositingMode.setDepthTestEnable(false);
        compositingMode.setAlphaWriteEnable(false);
        compositingMode.setBlending(CompositingMode.REPLACE);
        appearance.setCompositingMode(compositingMode);
    }
    
    /**
     * Drops the references. renderFrame, createSteps and updateTexCoords dereference these fields,
     * so they are not to be called after this.
     */
    public final void destroy() {
        super.destroy();
        
        appearance = null;
        camera = null;
        indexBuffer = null;
        sourceImage = null;
        texCoords0 = null;
        texCoords1 = null;
        
        renderTransform = null;
        cameraTransform = null;
        transform1 = null;
        transform2 = null;
        vertexBuffer = null;
        texCoordData0 = null;
        texCoordData1 = null;
    }
    
    public final void renderFrame(Graphics g) {
        
        // transform the texture coordinates according to each layer's animation parameters
        
        // layer 0
        transform1.transform(texCoords0, transformedCoords, true);
        for(int i = 0; i < 3; ++i) {
            texCoordData0[i * 2] = (short) transformedCoords[i * 4];
            texCoordData0[i * 2 + 1] = (short) transformedCoords[i * 4 + 1];
        }
        
        // Uploads the rotated coordinates so the render call below uses them.
        texCoords0.set(0, texCoordData0.length / 2, texCoordData0);
        
        // layer 1
        if(layerCount > 1) {
            transform2.transform(texCoords1, transformedCoords, true);
            for(int i = 0; i < 3; ++i) {
                texCoordData1[i * 2] = (short) transformedCoords[i * 4];
                texCoordData1[i * 2 + 1] = (short) transformedCoords[i * 4 + 1];
            }
            
            texCoords1.set(0, texCoordData1.length / 2, texCoordData1);
        }
        
        // bindTarget and releaseTarget must pair up around the render call. The frame is finished
        // before flushGraphics pushes it out.
        graphics3D.bindTarget(g); // start rendering directly onto the target
        
        graphics3D.render(vertexBuffer, indexBuffer, appearance, renderTransform);
        
        graphics3D.releaseTarget();
        
        this.flushGraphics();
    }
}
