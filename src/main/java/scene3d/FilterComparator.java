/*
 * Tests whether bilinear image filtering visibly changes the output. It renders the same 4x4
 * black-and-white checkerboard texture twice onto 4x4 offscreen images, once with nearest and once
 * with linear image filtering, and compares the two results by luminance. The constructor builds
 * the camera, quad, texture and appearance. renderPass renders one of the two variants. matches
 * runs whichever pass has not run yet, then returns true when the images differ by at least 5
 * luminance levels in some pixel.
 */
package scene3d;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

final class FilterComparator {
    
    Camera camera;
    Transform cameraTransform;
    Transform transform;
    VertexBuffer vertices;
    IndexBuffer indices;
    Appearance appearance;
    
    Graphics3D graphics3D;
    
    Image filteredImage;
    Image unfilteredImage;
    
    PolygonMode polygonMode;
    CompositingMode compositingMode;
    
    Texture2D texture;
    
    VertexArray texCoords;
    short[] texCoordData;
    
    /**
     * Each pass runs at most once per instance. Repeated calls to matches reuse the stored images.
     */
    boolean unfilteredRendered = false;
    boolean filteredRendered = false;
    
    public FilterComparator() {
        
        transform = new Transform();
        cameraTransform = new Transform();
        
        graphics3D = Graphics3D.getInstance();
        
        // Mutable 4x4 images serve as the two render targets, one pixel per texel.
        filteredImage = Image.createImage(4, 4);
        unfilteredImage = Image.createImage(4, 4);
        
        // create the camera but don't rotate it
        camera = new Camera();
        // The camera sits at z = 4 and looks toward negative Z, so the quad at z = 1 is 3 units
        // away, inside the near 1 / far 10 range. The field of view is 37 degrees with aspect
        // ratio 1.
        cameraTransform.postTranslate(0, 0, 4);
        graphics3D.setCamera(camera, cameraTransform);
        camera.setPerspective(37.0f, 1.0f, 1, 10.0f);
        
        // a plane using tri strips that is scaled and looks into the Z axis
        // along ZMAX
        short[] verts = {
            1, 1, 1,
            -1, 1, 1,
            1, -1, 1,
            -1, -1, 1,
        };
        VertexArray coordinatePositions = new VertexArray(verts.length / 3, 3, 2);
        coordinatePositions.set(0, verts.length / 3, verts);
        
        // With a texture coordinate scale of 1, the corners map to 0 and 1, so the whole texture
        // spans the quad once.
        texCoordData = new short[] {
            1, 0, 
            0, 0, 
            1, 1, 
            0, 1, 
        };
        
        /**
         *   0*---*1
         *    | / |
         *   2*---*3
         */
        
        texCoords = new VertexArray(texCoordData.length / 2, 2, 2);
        texCoords.set(
                0, texCoordData.length / 2, texCoordData);
        
        vertices = new VertexBuffer();
        vertices.setPositions(coordinatePositions, 1.f, null);
        vertices.setTexCoords(0, texCoords, 1.f, null);
        
        // rendered with a triangle strip
        int[] stripLengths = { 4 };
        // One strip of four vertices gives two triangles covering the square.
        indices = new TriangleStripArray(0, stripLengths);
        
        // Neighbouring texels alternate between opaque black and white, which is the largest
        // possible contrast. Linear filtering therefore mixes them toward grey, while nearest
        // filtering keeps them pure.
        int[] rgbData = {
            0xff000000, 0xffffffff, 0xff000000, 0xffffffff,
            0xffffffff, 0xff000000, 0xffffffff, 0xff000000,
            0xff000000, 0xffffffff, 0xff000000, 0xffffffff,
            0xffffffff, 0xff000000, 0xffffffff, 0xff000000,
        };
        
        Image src = Image.createRGBImage(rgbData, 4, 4, false);
        src.getWidth();
        src.getHeight();
        
        Image2D image = new Image2D(Image2D.RGBA, src);
        
        texture = new Texture2D(image);
        texture.setBlending(Texture2D.FUNC_REPLACE);
        // Clamping keeps samples at the edges from pulling in texels from the opposite side.
        texture.setWrapping(
                Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
        
        appearance = new Appearance();
        polygonMode = new PolygonMode();
        compositingMode = new CompositingMode();
        
        appearance.setPolygonMode(polygonMode);
        appearance.setCompositingMode(compositingMode);
    }

    private void renderPass(boolean filtered) {
        
        // The grey background fills any pixel the quad does not cover, identically in both passes.
        Background b = new Background();
        b.setColor(0x888888);
        
        // setup the correct target image and filtering mode
        if (filtered) {
            // Only the image filter differs between the two passes (linear here, nearest below).
            // The level filter stays at nearest in both.
            texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
            appearance.setTexture(0, texture);
            graphics3D.bindTarget(filteredImage.getGraphics());
            filteredRendered = true;
        } else {
            texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
            appearance.setTexture(0, texture);
            graphics3D.bindTarget(unfilteredImage.getGraphics());
            unfilteredRendered = true;
        }
        
        // The camera is set again after binding because Graphics3D.getInstance returns one shared
        // object, and other code may have set a different camera on it.
        graphics3D.setCamera(camera, cameraTransform);
        graphics3D.clear(b);
        graphics3D.render(vertices, indices, appearance, transform);
        
        graphics3D.releaseTarget();
    }
    
    public final boolean matches() {
        
        // extract the pixel data from the two different passes
        int[] filteredPixelData = new int[16];
        int[] unfilteredPixelData = new int[16];
        
        if (!unfilteredRendered) {
            renderPass(false);
        }
        if (!filteredRendered) {
            renderPass(true);
        }
        
        // Reads all 16 pixels row by row with a scan length of 4.
        filteredImage.getRGB(filteredPixelData, 0, 4, 0, 0, 4, 4);
        unfilteredImage.getRGB(unfilteredPixelData, 0, 4, 0, 0, 4, 4);
        
        // generously compare each color's luminance
        int maxDifference = 0;
        // Keeps the largest per-pixel difference. For example, a white texel of 255 rendered with
        // nearest filtering against a blended 128 with linear filtering differs by 127, which
        // gives true. Identical images give 0, which gives false.
        for (int i = 0; i < 16; ++i) {
            int difference = Math.abs(luminance(filteredPixelData[i]) - luminance(unfilteredPixelData[i]));
            if (difference > maxDifference) {
                maxDifference = difference;
            }
        }
        
        return maxDifference >= 5;
    }
    
    /**
     * average of RGB values
     */
    private static int luminance(int rgb) {
        // Alpha is ignored. For example, 0xff888888 gives (136 + 136 + 136) / 3 = 136.
        return (((rgb >> 16) & 0xFF) + ((rgb >> 8) & 0xFF) + (rgb & 0xFF)) / 3;
    }
}
