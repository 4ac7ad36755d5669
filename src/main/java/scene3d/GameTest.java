/*
 * Benchmarks a complete scene loaded from an M3G file. initialize reads the HD and samurai flags
 * from the config, and in HD mode swaps in the HD render settings, before calling the superclass.
 * activate loads the file named by sceneName, takes the first loaded object as the world unless
 * one is already set, and walks the scene graph to apply the chosen lighting, shading, perspective
 * correction and texture filtering. createSteps runs the scene and reports the frame rate in
 * tenths together with the settings used. applyRotation replaces the default rotation with a
 * change to the camera projections when the samurai flag is set.
 */
package scene3d;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.Measurement;
import lib.Module;
import lib.SystemInfo;
import lib.TestImpl;

public final class GameTest extends Scene implements Module, TestImpl {
    /**
     * When set, the scene's cameras get a rotated and rescaled projection
     * instead of the default rotation.
     */
    protected boolean samuraiScene = false;

    /**
     * Set from the HdSettings config entry. It chooses the HD render settings and keeps the meshes
     * shown that non-HD runs hide.
     */
    private boolean hdSettings;
    
    public final void activate() {
        super.activate();
        
        Object3D[] objects = null;
        try {
            // Any failure while loading, whatever the Throwable, is reported as a single "Bad
            // scene" error.
            objects = Loader.load(sceneName);
        } catch (Throwable e) {
            throw new RuntimeException("Bad scene");
        }

        // A world that is already set is kept, so a later activate does not replace it with the
        // newly loaded objects.
        if (world == null) world = (World) objects[0];

        rotated = true;

        applySceneTweaks(world);
    }

    public final void initialize(MIDlet midlet, ConfigFile configFile, SystemInfo sysInfo) {
        hdSettings = configFile.getBoolean("HdSettings", false);
        if (hdSettings) {
            renderSettings = RenderSettings.getHd(sysInfo);
        }

        samuraiScene = configFile.getBoolean("SamuraiScene", false);
        super.initialize(midlet, configFile, sysInfo);
    }

    /**
     * Walks the graph depth-first through child Groups. Lights are disabled when the lighting
     * value is 0 but never re-enabled here. Only the appearance at index 0 of each mesh and its
     * texture unit 0 are adjusted.
     */
    private void applySceneTweaks(Group g) {
        for (int i = 0; i < g.getChildCount(); ++i) {
            Node child = g.getChild(i);
            if (child instanceof Light) {
                if (lighting.value == 0) {
                    child.setRenderingEnable(false);
                }
            } else if (child instanceof Mesh) {
                Mesh mesh = (Mesh) child;
                int id = mesh.getUserID();

                // without HD settings these meshes are hidden
                if (!hdSettings) {
                    // Meshes with these user IDs are hidden unless HD settings are on.
                    switch (id) {
                        case 54:
                        case 45:
                        case 70:
                            mesh.setRenderingEnable(false);
                            break;
                    }
                }

                Appearance appearance = mesh.getAppearance(0);
                if (appearance != null) {
                    PolygonMode pm = appearance.getPolygonMode();
                    if (pm != null) {
                        pm.setShading(shading.value == 0 ? PolygonMode.SHADE_FLAT : PolygonMode.SHADE_SMOOTH);
                        // Perspective correction is turned on only for value 1. Any other value
                        // turns it off.
                        pm.setPerspectiveCorrectionEnable(perspectiveCorrection.value == 1);
                    }

                    Texture2D texture = appearance.getTexture(0);
                    if (texture != null) {
                        // levelFilter picks the mipmap level filter (base level, nearest or linear)
                        // and imageFilter picks the image filter (nearest or linear). Any other pair
                        // of values leaves the filtering the file loaded with.
                        if (levelFilter.value == 0 && imageFilter.value == 0) {
                            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                        } else if (levelFilter.value == 0 && imageFilter.value == 1) {
                            texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_LINEAR);
                        } else if (levelFilter.value == 1 && imageFilter.value == 0) {
                            texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_NEAREST);
                        } else if (levelFilter.value == 1 && imageFilter.value == 1) {
                            texture.setFiltering(Texture2D.FILTER_NEAREST, Texture2D.FILTER_LINEAR);
                        } else if (levelFilter.value == 2 && imageFilter.value == 0) {
                            texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_NEAREST);
                        } else if (levelFilter.value == 2 && imageFilter.value == 1) {
                            texture.setFiltering(Texture2D.FILTER_LINEAR, Texture2D.FILTER_LINEAR);
                        }
                    }
                }
            } else if (child instanceof Group) {
                applySceneTweaks((Group) child);
            }
        }
    }

    public final Measurement[] createSteps(String testName) {
        super.runScene();

        byte flags = 0;
        if (active) {
            flags = 8;
        }
        if ((state & 0x20) != 0) {
            flags |= 0x40;
        }

        return new Measurement[] {
            new Measurement(sysInfo.getResultId(testName),
                    (int)(fps * 10.0f + 0.5), (byte) 1, (byte) 0,
                    (byte) 13, flags, sceneLength, (int) frameCount),
            shading,
            levelFilter,
            imageFilter,
            perspectiveCorrection,
            lighting,
        };
    }
    
    protected final void applyRotation() {
        if (!samuraiScene) {
            super.applyRotation();
        } else {
            // rotate each listed camera's projection by 90 degrees and rescale it
            int[] ids = new int[] { 7, 13, 18, 23, 28, 33, 1182 };

            Transform t = new Transform();
            for (int i = 0; i < ids.length; ++i) {
                Camera c = (Camera) world.find(ids[i]);
                c.getProjection(t);
                t.postRotate(90.f, 0.f, 0.f, 1.f);
                t.postScale(0.75f, 4.f / 3.f, 1.f);
                c.setGeneric(t);
            }
        }
    }
}
