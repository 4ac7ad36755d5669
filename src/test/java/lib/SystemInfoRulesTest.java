/*
 * Checks, against the SystemInfo that HostedInfo builds, how requirement lines are judged, how
 * SpecNode versions compare and values print, how a config's base name is taken, and how modules
 * and groups load. The SystemInfo is started once and shared by every test of the class, so
 * loading states carry from one test to the next.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that module loading and the System Info pages rest on.
 */
public class SystemInfoRulesTest {
    private static SystemInfo info;

    @BeforeClass
    public static void startHost() throws Exception {
        info = HostedInfo.create();
    }

    /**
     * Wraps the requirement in a one-line config under the key SysReq and asks ModulePool whether
     * the host meets it.
     */
    private static boolean meets(String requirement) throws Exception {
        ConfigFile config = new ConfigFile(info, "/Test",
            new ByteArrayInputStream(("SysReq: " + requirement).getBytes("ISO-8859-1")));
        return ModulePool.meetsRequirement(config, "SysReq", info);
    }

    @Test
    public void requirements() throws Exception {
        // An empty line is met. A bare name is met only when its value is available, and an
        // unknown name is not met.
        assertTrue("no requirement", meets(""));
        assertTrue(meets("main.m3gVersion"));
        assertFalse("unavailable", meets("main.mmapiVersion"));
        assertFalse("unknown", meets("main.nothing"));
        // HostedInfo sets CLDC-1.1, so >= 1.1 holds and > 1.1 does not.
        assertTrue(meets("main.cldcVersion >= 1.1"));
        assertFalse(meets("main.cldcVersion > 1.1"));
        // Several triples on one line must all hold; one false triple makes the whole line false.
        assertTrue(meets("main.midpVersion < 3.0 main.cldcVersion <= 1.1"));
        assertFalse("all must hold", meets("main.midpVersion < 3.0 main.cldcVersion < 1.1"));
        // IMP-1.0 is listed in the profiles property that HostedInfo sets, and IMP-2.0 is not.
        assertTrue(meets("main.otherProfiles contains IMP-1.0"));
        assertFalse(meets("main.otherProfiles contains IMP-2.0"));
        try {
            // An operator without its value throws with this message.
            meets("main.cldcVersion >=");
            fail("a triple without its value");
        } catch (RuntimeException e) {
            assertEquals("SysReq syntax err!", e.getMessage());
        }
    }

    @Test
    public void versionsCompareBySegment() {
        SpecNode version = new SpecNode("v", "V", true, "1.1", (byte) 16);
        assertEquals(0, version.compareVersion("1.1"));
        assertTrue(version.compareVersion("1.0") > 0);
        assertTrue(version.compareVersion("2.0") < 0);
        // Versions compare segment by segment from the left. A version with more segments than the
        // argument compares equal on the segments they share, as 2.0.1 does against 2.
        assertTrue(version.compareVersion("1.2") < 0);
        assertEquals("more segments than the argument", 0,
            new SpecNode("v", "V", true, "2.0.1", (byte) 16).compareVersion("2"));
        try {
            // A text node is not a version, so compareVersion throws.
            new SpecNode("t", "T", "text", (byte) 18).compareVersion("1.0");
            fail("not a version");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void aBaseNameFollowsTheLastSlash() {
        assertEquals("Fill", new ConfigFile(info, "/Test/Fill", null).getBaseName());
        assertEquals("Fill", new ConfigFile(info, "Fill", null).getBaseName());
    }

    @Test
    public void valuesFormatByType() {
        // The type byte selects the format. An available version gets a v prefix, an unavailable
        // one shows as given, null text reads N/A, an empty list reads none, and a type without a
        // format throws.
        assertEquals("v1.1", new SpecNode("a", "A", true, "1.1", (byte) 16).toString());
        assertEquals("Not Supported",
            new SpecNode("a", "A", false, "Not Supported", (byte) 16).toString());
        assertEquals("supported", new SpecNode("a", "A", true, (byte) 17).toString());
        assertEquals("not supported", new SpecNode("a", "A", false, (byte) 17).toString());
        assertEquals("N/A", new SpecNode("a", "A", (String) null, (byte) 18).toString());
        assertEquals("x y", new SpecNode("a", "A", new String[] {"x", "y"}, (byte) 19).toString());
        assertEquals("none", new SpecNode("a", "A", new String[0], (byte) 19).toString());
        assertEquals("176 Pixels", new SpecNode("a", "A", 176, (byte) 0, (byte) 6).toString());
        assertEquals("512 KiB", new SpecNode("a", "A", 512, (byte) 100, (byte) 2).toString());
        assertEquals("GROUP", new SpecNode("a", null, true, (byte) 20).toString());
        try {
            new SpecNode("a", "A", true, (byte) 99).toString();
            fail("unknown type");
        } catch (IllegalStateException e) {
            // expected
        }
    }

    @Test
    public void modulesAndGroupsLoadOnce() {
        // ensureLoaded moves a module from NOT DONE to DONE and makes its values readable.
        assertEquals("NOT DONE", info.getModuleState("/SysInfoModule/Canvas"));
        info.ensureLoaded("/SysInfoModule/Canvas");
        assertEquals("DONE", info.getModuleState("/SysInfoModule/Canvas"));
        assertNotNull(info.getInfo("ui.displayWidthLimited"));

        // A group name loads its module as well, and loading the group again is allowed.
        info.ensureLoaded("m3g");
        assertEquals("DONE", info.getModuleState("m3g"));
        assertEquals("DONE", info.getModuleState("/SysInfoModule/M3g"));
        assertEquals(2, info.getInfo("m3g.numTextureUnits").intValue);
        info.ensureLoaded("m3g");

        try {
            // A name that is neither a module nor a group throws.
            info.ensureLoaded("nothing");
            fail("an unknown name");
        } catch (IllegalStateException e) {
            // expected
        }
    }
}
