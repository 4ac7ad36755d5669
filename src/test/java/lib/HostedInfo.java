package lib;

import unnamed.MidletHost;

/**
 * A SystemInfo of the test's own class loader, on the MIDlet's device properties; the host,
 * started with the MIDlet, supplies the display.
 */
final class HostedInfo {
    private HostedInfo() {
    }

    static SystemInfo create() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        // These are set before the SystemInfo is built, which reads them as CLDC 1.1, M3G 1.1 and
        // IMP-1.0 among the profiles.
        System.setProperty("microedition.profiles", "MIDP-2.0 IMP-1.0");
        System.setProperty("microedition.configuration", "CLDC-1.1");
        System.setProperty("microedition.m3g.version", "1.1");
        return new SystemInfo(host.midlet, "/Misc/SysInfo");
    }
}
