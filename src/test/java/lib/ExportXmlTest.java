/*
 * Exports suites loaded from the MIDlet's own configs through ExportXml and reads the XML back
 * with DOM and XPath. Each test sets the steps of the suite's tests directly. It then checks where
 * results and settings land, or which exception the export throws. The host's SystemInfo is
 * started once for the class and shared by its tests.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/** ExportXml on small suites from the MIDlet's own configs. */
public class ExportXmlTest {
    private static SystemInfo info;

    @BeforeClass
    public static void startHost() throws Exception {
        info = HostedInfo.create();
    }

    private static TestSuite suite(String path) {
        return (TestSuite) ModulePool.acquireModule(info.midlet, path, info, true);
    }

    private static Measurement setting(int id, int value) {
        return new Measurement(id, value, (byte) 31, (byte) 4);
    }

    /**
     * Runs the export with a null config, calling open, exportBenchmark and close in that order,
     * and returns the bytes written in ISO-8859-1.
     */
    private static byte[] export(TestSuite suite) throws Exception {
        ExportXml export = new ExportXml();
        export.initialize(info.midlet, null, info);
        export.rootSuite = suite;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        export.open(out, "ISO-8859-1");
        export.exportBenchmark();
        export.close();
        return out.toByteArray();
    }

    @Test
    public void sectionsNestResultsAndSettings() throws Exception {
        TestSuite jvm = suite("/TestSuite/JVM");
        lib.Test scramble = jvm.tests[0];
        // Flags 0x18 are the ones ScrambleTest gives a complete run whose extra value holds a
        // checksum; the export reports that result as Valid.
        scramble.currentStep = new Measurement(10, 786, (byte) 0, (byte) 0, (byte) 5, (byte) 0x18,
            0x6d15648dL, 1500);
        scramble.nextSteps = new Measurement[] {setting(42, 1)};
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(export(jvm)));
        XPath path = XPathFactory.newInstance().newXPath();
        // The CLDC version comes from the property that HostedInfo sets before it creates the
        // SystemInfo.
        assertEquals("1.1", path.evaluate("/Benchmark/System_Info/Main/CldcVersion/Version", xml));
        assertEquals("Smooth", path.evaluate(
            "/Benchmark/Settings/Setting[Name/EnumValue/Formatted='Shading']/Values/EnumValue/Formatted", xml));
        assertEquals("2", path.evaluate("count(/Benchmark/Results/Result)", xml));
        String result = "/Benchmark/Results/Result[Name/EnumValue/Plain='10']";
        assertEquals("786", path.evaluate(result + "/ResultValue", xml));
        assertEquals("Valid", path.evaluate(result + "/Status/EnumValue/Formatted", xml));
        // The checksum 0x6d15648d is written in decimal, as 1830118541.
        assertEquals("1830118541", path.evaluate(result + "/Checksum/IntValue", xml));
        assertEquals("1500", path.evaluate(result + "/Loops/IntValue", xml));
        // The result named 2 was given no step in this test, and it is exported with status N/A.
        assertEquals("N/A", path.evaluate(
            "/Benchmark/Results/Result[Name/EnumValue/Plain='2']/Status/EnumValue/Formatted", xml));
    }

    @Test
    public void aSettingIdCarriesOneValue() throws Exception {
        TestSuite png = suite("/TestSuite/Png");
        png.tests[0].nextSteps = new Measurement[] {setting(42, 1)};
        png.tests[1].nextSteps = new Measurement[] {setting(42, 1)};
        // The same value for setting 42 from two tests exports without error; a different value
        // from the second test then throws.
        export(png);
        png.tests[1].nextSteps = new Measurement[] {setting(42, 0)};
        try {
            export(png);
            fail("two values for one setting id");
        } catch (IllegalStateException e) {
            assertEquals("duplicate id", e.getMessage());
        }
    }

    @Test
    public void aResultNeedsItsId() throws Exception {
        TestSuite jvm = suite("/TestSuite/JVM");
        jvm.tests[0].currentStep = new Measurement(999, 1, (byte) 0, (byte) 0, (byte) 5, (byte) 8, 0L, 1);
        try {
            export(jvm);
            fail("no name for id 999");
        } catch (IllegalArgumentException e) {
            // An id that has no name string makes the whole export fail.
            assertEquals("no idString for:999", e.getMessage());
        }
    }
}
