/*
 * Stand-in for the JSR-184 (M3G) API, for hosts without one: it stores what it is given and
 * renders nothing. Not part of the MIDlet jar.
 */
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * Opens the named resource of the running MIDlet through the MicroEmulator host, as the real
 * loader does, but parses nothing: the scene files are not written, so every load returns a
 * World with one Camera set active.
 */
public class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = MIDletBridge.getResourceAsStream(Loader.class, name);
        if (in == null) {
            throw new IOException("not found: " + name);
        }
        in.close();
        World world = new World();
        Camera camera = new Camera();
        world.addChild(camera);
        world.setActiveCamera(camera);
        return new Object3D[] {world};
    }
}
