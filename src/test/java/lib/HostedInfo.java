package lib;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * A SystemInfo of the test's own class loader, on the MIDlet's device properties; the host,
 * started with the MIDlet, supplies the display.
 */
final class HostedInfo {
    private HostedInfo() {
    }

    static SystemInfo create() throws Exception {
        Headless.main(new String[] {"--quiet", "--device",
            "org/microemu/device/default/benchmark-device.xml", "--appclasspath", "target/classes",
            "unnamed.SPMarkMIDlet"});
        while (MIDletBridge.getCurrentMIDlet() == null) {
            Thread.sleep(50);
        }
        System.setProperty("microedition.profiles", "MIDP-2.0 IMP-1.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.m3g.version", "1.1");
        return new SystemInfo(MIDletBridge.getCurrentMIDlet(), "/Misc/SysInfo");
    }
}
