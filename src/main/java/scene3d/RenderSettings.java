/*
 * Holds the rendering options a scene can use as Measurement objects: for each option, a fixed
 * array of choices plus the current pick. There are two shared instances, created on first
 * request: a standard one and an HD one. They differ in their result IDs, where the HD names carry
 * an "Hd" suffix, and in the defaults that selectSettings picks.
 */
package scene3d;

import lib.Measurement;
import lib.SystemInfo;

public final class RenderSettings {

    private static RenderSettings standardInstance = null;
    private static RenderSettings hdInstance = null;
    
    boolean hd;

    // the current preferred render settings
    public Measurement imageFilter;
    public Measurement levelFilter;
    public Measurement shading;
    public Measurement lighting;
    public Measurement perspectiveCorrection;

    // all possible choices
    public final Measurement[] imageFilters;
    public final Measurement[] levelFilters;
    public final Measurement[] shadings;
    public final Measurement[] lightings;
    public final Measurement[] perspectiveCorrections;

    /**
     * The first call creates the instance. Later calls return it and ignore the sysInfo they pass.
     */
    public static RenderSettings getHd(SystemInfo sysInfo) {
        if (hdInstance == null) {
            hdInstance = new RenderSettings(sysInfo, true);
        }
        return hdInstance;
    }

    public static RenderSettings getStandard(SystemInfo sysInfo) {
        if (standardInstance == null) {
            standardInstance = new RenderSettings(sysInfo, false);
        }
        return standardInstance;
    }

    private RenderSettings(SystemInfo sysInfo, boolean hd) {
        this.hd = hd;

        // For example, shading results are looked up as "ShadingHd" in the HD instance and as
        // "Shading" in the standard one.
        final String mode = hd ? "Hd" : "";
    
        int r = sysInfo.getResultId("ImageFilter" + mode);
        // The second argument numbers the choices 0 and 1 (0 to 2 for level filters). GameTest
        // compares these numbers through each pick's value field.
        imageFilters = new Measurement[] {
            new Measurement(r, 0, (byte) 29, (byte) 4),
            new Measurement(r, 1, (byte) 29, (byte) 4),
        };
        
        r = sysInfo.getResultId("LevelFilter" + mode);
        levelFilters = new Measurement[] {
            new Measurement(r, 0, (byte) 30, (byte) 4),
            new Measurement(r, 1, (byte) 30, (byte) 4),
            new Measurement(r, 2, (byte) 30, (byte) 4),
        };
        
        r = sysInfo.getResultId("Shading" + mode);
        shadings = new Measurement[] {
            new Measurement(r, 0, (byte) 31, (byte) 4),
            new Measurement(r, 1, (byte) 31, (byte) 4),
        };
        
        r = sysInfo.getResultId("Lighting" + mode);
        lightings = new Measurement[] {
            new Measurement(r, 0, (byte) 27, (byte) 4),
            new Measurement(r, 1, (byte) 27, (byte) 4),
        };
        
        r = sysInfo.getResultId("PerspectiveCorrection" + mode);
        perspectiveCorrections = new Measurement[] {
            new Measurement(r, 0, (byte) 27, (byte) 4),
            new Measurement(r, 1, (byte) 27, (byte) 4),
        };

        // pick the defaults
        selectSettings();
    }
    
    /**
     * HD picks choice 1 for every option. Standard picks image filter 0, level filter 1, shading
     * 1, lighting 0 and perspective correction 0. In GameTest, standard therefore means
     * nearest/nearest filtering, smooth shading, lights disabled and no perspective correction. HD
     * means nearest level with linear image filtering, with lights and perspective correction on.
     */
    public final void selectSettings() {
        if (hd) {
            imageFilter = imageFilters[1];
            levelFilter = levelFilters[1];
            shading = shadings[1];
            lighting = lightings[1];
            perspectiveCorrection = perspectiveCorrections[1];
        } else {
            imageFilter = imageFilters[0];
            levelFilter = levelFilters[1];
            shading = shadings[1];
            lighting = lightings[0];
            perspectiveCorrection = perspectiveCorrections[0];
        }
    }
}
