/*
 * Collects what the M3G implementation reports about itself into typed fields and lists it as
 * SpecNode entries. The constructor copies Graphics3D.getProperties, takes out the twelve standard
 * keys one by one, and keeps whatever remains as implementation-specific extras. getItems emits
 * entries for the standard values, a bilinear filtering result measured by rendering with
 * FilterComparator, a header, and a name entry and a value entry for each extra. destroy clears
 * the extras, so getItems must run before it.
 */
package scene3d;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.SpecNode;
import lib.SysInfoModule;
import lib.SystemInfo;

public final class M3GSysInfo implements SysInfoModule {
    
    public final boolean antialiasingSupported;
    public final boolean trueColorSupported;
    public final boolean ditheringSupported;
    public final boolean mipmappingSupported;
    public final boolean perspectiveCorrectionSupported;
    public final boolean localCameraLightingSupported;
    
    public final int maxLights;
    public final int maxViewportDimension;
    public final int maxTextureDimension;
    public final int maxSpriteCropDimension;
    public final int maxTransformsPerVertex;
    public final int numTextureUnits;
    
    private Hashtable extraInfo;
    
    public M3GSysInfo() {
        // copy the property table so entries can be removed as they are read
        Hashtable srcList = Graphics3D.getProperties();
        Hashtable hash = new Hashtable(srcList.size() * 3);
        for (Enumeration e = srcList.keys() ; e.hasMoreElements() ;) {
            final String key = (String) e.nextElement();
            hash.put(key, srcList.get(key));
        }
        
        // assign the implementation independent listing on the supported properties
        antialiasingSupported = readBoolean(hash, "supportAntialiasing");
        trueColorSupported = readBoolean(hash, "supportTrueColor");
        ditheringSupported = readBoolean(hash, "supportDithering");
        mipmappingSupported = readBoolean(hash, "supportMipmapping");
        perspectiveCorrectionSupported = readBoolean(hash, "supportPerspectiveCorrection");
        localCameraLightingSupported = readBoolean(hash, "supportLocalCameraLighting");
        
        maxLights = readInt(hash, "maxLights");
        maxViewportDimension = readInt(hash, "maxViewportDimension");
        maxTextureDimension = readInt(hash, "maxTextureDimension");
        maxSpriteCropDimension = readInt(hash, "maxSpriteCropDimension");
        maxTransformsPerVertex = readInt(hash, "maxTransformsPerVertex");
        numTextureUnits = readInt(hash, "numTextureUnits");
        
        extraInfo = hash;
    }
    
    private static boolean readBoolean(Hashtable hash, String key) {
        final boolean value = ((Boolean) hash.get(key)).booleanValue();
        hash.remove(key);
        return value;
    }
    
    private static int readInt(Hashtable hash, String key) {
        final int value = ((Integer) hash.get(key)).intValue();
        hash.remove(key);
        return value;
    }
    
    public final SpecNode[] getItems() {
        // The 13 covers the seven support flags and the six limits written below. Each extra
        // property writes a name entry and a value entry.
        final int numItems = 13
                + (extraInfo.size()
                * 3) // name/value entries
                + 1; // header
        
        SpecNode[] items = new SpecNode[numItems];
        int i = 0;
        items[i++] = new SpecNode("m3g.supportAntialiasing",
                "Antialiasing", antialiasingSupported, (byte) 17);
        items[i++] = new SpecNode("m3g.supportTrueColor",
                "True Color", trueColorSupported, (byte) 17);
        items[i++] = new SpecNode("m3g.supportDithering",
                "Dithering", ditheringSupported, (byte) 17);
        items[i++] = new SpecNode("m3g.supportMipmapping",
                "Mipmapping", mipmappingSupported, (byte) 17);
        items[i++] = new SpecNode("m3g.supportBilinearImageFilter",
                "Bilinear Filtering", new FilterComparator().matches(), (byte) 17);
        items[i++] = new SpecNode("m3g.supportPerspectiveCorrection",
                "Perspective Correction", perspectiveCorrectionSupported, (byte) 17);
        items[i++] = new SpecNode("m3g.supportLocalCameraLighting",
                "Local Camera Lighting", localCameraLightingSupported, (byte) 17);
        
        items[i++] = new SpecNode("m3g.maxLights",
                "Max. Lights", maxLights, (byte) 0, (byte) 21);
        items[i++] = new SpecNode("m3g.maxViewportDimension",
                "Max. Viewport Dim.", maxViewportDimension, (byte) 0, (byte) 21);
        items[i++] = new SpecNode("m3g.maxTextureDimension",
                "Max. Texture Dim.", maxTextureDimension, (byte) 0, (byte) 21);
        items[i++] = new SpecNode("m3g.maxSpriteCropDimension",
                "Max. Sprite Dim.", maxSpriteCropDimension, (byte) 0, (byte) 21);
        items[i++] = new SpecNode("m3g.maxTransformsPerVertex",
                "Max Vertex Transforms", maxTransformsPerVertex, (byte) 0, (byte) 21);
        items[i++] = new SpecNode("m3g.numTextureUnits",
                "Texture Units", numTextureUnits, (byte) 0, (byte) 21);
        
        // Implementation provided extras
        items[i++] = new SpecNode("m3g.implementationExtras",
                "Implementation Extra Info", true, (byte) 23);
        
        Enumeration keys = extraInfo.keys();
        int extras = 0;
        while (keys.hasMoreElements()) {
            final String propertyName = (String) keys.nextElement();
            final Object value = extraInfo.get(propertyName);
            // Extras are numbered in Hashtable enumeration order, starting with
            // m3g.implementationExtras.0.name and m3g.implementationExtras.0.value. That order is
            // not fixed from run to run.
            final String propStem = "m3g.implementationExtras." + extras;
            final String propValueName = propStem + ".value";
            final String propNameName = propStem + ".name";
            items[i++] = new SpecNode(propNameName,
                    "Name", propertyName, (byte) 18);
            
            // assign the property type in the type dependent field
            if (value instanceof String) {
                items[i++] = new SpecNode(propValueName,
                        "Value", (String) value, (byte) 18);
            } else if (value instanceof Integer) {
                items[i++] = new SpecNode(propValueName,
                        "Value", ((Integer) value).toString(), (byte) 18);
            } else if (value instanceof Boolean) {
                items[i++] = new SpecNode(propValueName,
                        "Value", ((Boolean) value).toString(), (byte) 18);
            } else {
                items[i++] = new SpecNode(propValueName,
                        "Value", value.toString(), (byte) 18);
            }
            
            extras++;
        }
        
        return items;
    }
    
    // lifecycle methods; only destroy does any work
    public final void initialize(MIDlet midlet, ConfigFile configFile, SystemInfo sysInfo) { }
    public final void activate() { }
    public final void deactivate() { }
    /**
     * After this, extraInfo is null, and getItems would fail when it reads the extras.
     */
    public final void destroy() {
        extraInfo.clear();
        extraInfo = null;
    }
}
