/*
 * Writes benchmark data as indented XML directly into an OutputStreamWriter. open sets the stream
 * and encoding; exportBenchmark writes the declaration and a Benchmark element holding
 * System_Info, Settings and Results; close or deactivate releases the writer. depth indexes both
 * the indents table and tagStack, so each closeTag emits the name stored by the matching open
 * call. idTable and settingsTable persist across calls until deactivate clears them; they keep
 * Name ids unique and write each setting only once.
 */
package lib;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class ExportXml implements Module
{
    /**
     * Must be set before exportBenchmark; destroy clears it.
     */
    public TestSuite rootSuite;
    private SystemInfo sysInfo;
    private String encoding;
    private OutputStreamWriter writer;
    private OutputStream outputStream;
    private int depth;
    /**
     * Entry n is a newline plus the indentation for depth n. Its length also sizes tagStack, which
     * caps nesting at 13 open elements; a deeper tag indexes past the end of both arrays.
     */
    private final String[] indents = {
        "\n",
        "\n ",
        "\n  ",
        "\n   ",
        "\n    ",
        "\n     ",
        "\n      ",
        "\n       ",
        "\n       ",
        "\n        ",
        "\n         ",
        "\n          ",
        "\n           "
    };
    private String[] tagStack;

    /**
     * Set by writeParts and writeText and cleared by openTag, startTag and closeTag after they
     * write, so only text written directly before a tag suppresses that tag's indent. For example,
     * openTag, writeText("5") and closeTag give <Plain>5</Plain> on one line.
     */
    boolean contentPending = false;
    /**
     * Maps each Integer id already written in a Name element to its text; it is created on first
     * use.
     */
    private Hashtable idTable = null;
    private Hashtable settingsTable = null; // settings already written, keyed by id

    public ExportXml()
    {
        // Runs deactivate to allocate tagStack and zero the state; no writer is open yet, so the
        // close step there does nothing.
        deactivate();
    }


    // Write the initial <?xml?> tag
    private void writeXmlDeclaration() throws IOException
    {
        writer.write("<?xml version=\"1.0\" encoding=\"");
        writer.write(encoding);
        writer.write("\"?>");
    }


    // Write some text enclosed in a CDATA section
    private void writeCdata(String text) throws IOException
    {
        writeParts("<![CDATA[", text, "]]>");
    }


    // Write three pieces of text in a row and mark content as written
    private void writeParts(String openTag, String text, String closeTag) throws IOException
    {
        contentPending = true;
        writer.write(openTag);
        writer.write(text);
        writer.write(closeTag);
    }


    // Write content to the body of a tag
    private void writeText(String text) throws IOException
    {
        contentPending = true;
        writer.write(text);
    }


    // Write a complete opening tag (<tag>)
    private void openTag(String openTag) throws IOException
    {
        // depth is the new element's level: it selects the indent and the tagStack slot, then is
        // incremented for the element's children.
        if (!contentPending) writer.write(indents[depth]);
        tagStack[depth] = openTag;
        writeParts("<", openTag, ">");
        contentPending = false;
        depth++;
    }


    // Write an opening tag without its closing bracket (>), so that
    // attributes can follow
    private void startTag(String openTag) throws IOException
    {
        // Unlike openTag, this does not go through writeParts; closeStartTag must follow once the
        // attributes are written.
        tagStack[depth] = openTag;

        if (!contentPending) writer.write(indents[depth]);
        writer.write("<");
        writer.write(openTag);
        contentPending = false;
        depth++;
    }


    // Write raw attribute text inside a start tag
    private void writeAttributeName(String attr) throws IOException
    {
        // The caller supplies the whole attribute text, including the name, equals sign and
        // quotes.
        writer.write(" ");
        writer.write(attr);
    }


    // Write a single attribute and its value
    private void writeAttribute(String attr, String value) throws IOException
    {
        writer.write(" ");
        writer.write(attr);
        writer.write("=\"");
        writer.write(value);
        writer.write("\"");
    }


    // Write a closing bracket for the start tag (<tag attribute="foo">)
    private void closeStartTag() throws IOException
    {
        writer.write(">");
    }

    // Close the innermost open tag with a matching "</tag>"
    private void closeTag() throws IOException
    {
        // Decrementing first makes depth point at the slot the matching open call filled, so the
        // closing tag lines up with its opening tag.
        depth--;
        if (!contentPending) writer.write(indents[depth]);
        writeParts("</", tagStack[depth], ">");
        contentPending = false;
    }


    // Write a Version element
    private void writeVersion(String versionStr) throws IOException
    {
        openTag("Version");
        writeCdata(versionStr);
        closeTag();
    }


    // Write out an intValue tag.
    private void writeIntValue(byte decimals, byte multiplier, byte units, int rawValue) throws IOException
    {
        writeIntElement("IntValue", decimals, multiplier, units, rawValue);
    }


    // Write out a result value.
    private void writeResultValue(String elemName, Measurement m) throws IOException
    {
        writeIntElement(elemName, m.decimals, m.prefix, m.unit, m.value);
    }

    /**
     * Write an integer element with base, decimal exponent and unit
     * attributes. Binary multiples are folded into the value itself.
     */
    private void writeIntElement(String elemTag, byte decimals, byte prefix,
                                 byte unit, int value) throws IOException
    {
        String unitString;
        byte scale;
        long longValue;

        int shift = 0;

        // Widening to long before any shift keeps binary multiples from overflowing: prefix 102
        // with value 4 gives 4 << 30 = 4294967296, which is outside the int range.
        longValue = value;
        startTag(elemTag);
        writeAttributeName("base=\"10\"");  // values are always written in base 10
        switch (prefix) {
            case 0:
                scale = 0;
                break;
            case 1:
                scale = 3;
                break;
            case 2:
                scale = 6;
                break;
            case 3:
                scale = 9;
                break;
            case 50:
                scale = -3;
                break;
            case 51:
                scale = -6;
                break;
            case 52:
                scale = -9;
                break;
            case 53:
                scale = -12;
                break;
            // Binary multiples: scale the value, keep the exponent at zero
            case 100:
                scale = 0;
                shift = 10;
                longValue <<= shift;
                break;
            case 101:
                scale = 0;
                shift = 20;
                longValue <<= shift;
                break;
            case 102:
                scale = 0;
                shift = 30;
                longValue <<= shift;
                break;
            default:
                // The start tag and base attribute are already written when this throws, so the
                // output is left incomplete.
                throw new IllegalStateException("Unknown multiple:" + prefix);
        }
        // The exponent combines the prefix power with the decimal places: prefix 2 and decimals 3
        // give exp 3, so value 1500 means 1.5 million.
        writeAttribute("exp", Integer.toString(scale - decimals));

        // The unit attribute is omitted when unitLabel returns null or an empty string.
        if ((unitString = Measurement.unitLabel(unit)) != null && unitString.length() > 0) writeAttribute(
            "unit", unitString);
        closeStartTag();
        // Example: prefix 101, decimals 0 and value 3 write exp 0 and the text 3145728, which is 3
        // << 20.
        writeText(Long.toString(longValue));
        closeTag();
    }


    // Write out the value of a simple entry item.
    private void writeEntry(SpecNode item) throws IOException
    {
        switch (item.type) {
            // Write numeric values
            //
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 21:
                // Numeric items have no decimal places. The item's unit field goes in the prefix
                // slot and its type in the unit slot, so item.unit must be one of the prefix codes
                // handled in writeIntElement.
                writeIntValue((byte) 0, item.unit, item.type, item.intValue);
                break;
            case 16:
                writeVersion(item.stringValue);
                break;
            case 17:
                // Boolean items become the bare words true or false, with no child element.
                writeText(item.isAvailable ? "true" : "false");
                break;
            // Write string values in a CDATA section, except "N/A"
            //
            case 18:
                boolean contentTypeIsCdata = true;
                // Only an exact N/A is written as plain text; any other string, including an empty
                // one, goes in CDATA.
                if (item.stringValue.equals("N/A")) contentTypeIsCdata = false;
                if (contentTypeIsCdata) writeCdata(item.stringValue);
                else writeText(item.stringValue);
                break;
            default:
                throw new IllegalArgumentException("Unknown unit:" + item.type);
        }
    }


    // Write an item and its children; doSubnode omits the item's own tag
    private void writeEntryTree(SpecNode item, boolean doSubnode) throws IOException
    {
        SpecNode child;

        String tagName = null;

        child = item.firstChild;

        if (!doSubnode) {
            // The simple name must have at least one character, or substring throws; a name such
            // as display becomes the tag Display.
            String tag = item.getSimpleName();
            tagName = tag.substring(0, 1).toUpperCase() + tag.substring(1);
            openTag(tagName);
        }

        switch (item.type) {
            // List groups: each child is wrapped in a tag named after the
            // group without its last character
            case 19:
            case 23:
                // When the item's own tag was omitted, the simple name is used without
                // capitalising. A group named fonts therefore gives child tags font when omitted
                // and Font otherwise.
                if (tagName == null) tagName = item.getSimpleName();
                String subItemName = tagName.substring(0, tagName.length() - 1);
                while (child != null) {
                    openTag(subItemName);
                    // Children are written with doSubnode true, so the wrapper tag takes the place
                    // of their own tag.
                    writeEntryTree(child, true);
                    closeTag();
                    child = child.nextSibling;
                }
                break;
            case 20:
                while (child != null) {
                    // Type 20 groups write each child under its own capitalised tag.
                    writeEntryTree(child, false);
                    child = child.nextSibling;
                }
                break;
            default:
                // Every other type is a leaf, and any child here raises an error instead of being
                // dropped.
                if (child != null) throw new IllegalStateException("has children:" + item.toString());
                writeEntry(item);
                break;
        }
        if (!doSubnode) closeTag();
    }


    // Converts benchmark system info to XML
    private void writeSystemInfo() throws IOException
    {
        openTag("System_Info");
        // Passing true omits the root's own tag, so System_Info takes its place.
        writeEntryTree(sysInfo.rootInfo, true);

        closeTag();
    }


    // Write an enumeration value: the plain value and a formatted
    // description of it
    private void writeEnumValue(String name, int value)
        throws IOException
    {
        openTag("EnumValue");
        openTag("Plain");
        writeText(Integer.toString(value));
        closeTag();
        openTag("Formatted");
        writeCdata(name);
        closeTag();
        closeTag();
    }


    private void writeResult(String categoryName, int categoryIndex, Test test) throws IOException
    {
        // writeSuite calls this for every test without checking, so every test in the tree must be
        // enabled.
        if (!test.enabled) throw new RuntimeException();

        openTag("Result");
        Measurement m = test.getStep();
        int childResults = 0;
        String[] subTestTypeList = null;
        int[] subTestCategoryValues = null;
        int[] subTestIdSteps = null;
        Measurement[] subTestValues = null;

        // Kept steps are packed from index 0 up to childResults; type 4 settings are skipped, so
        // slots after that stay empty.
        Measurement[] steps = test.getSteps();
        if (steps != null && steps.length > 0) {
            subTestTypeList = new String[steps.length];
            subTestCategoryValues = new int[steps.length];
            subTestIdSteps = new int[steps.length];
            subTestValues = new Measurement[steps.length];
            for (int i = 0; i < steps.length; i++) {
                Measurement stepItem = steps[i];
                String typeDesc = null;
                int rangeStart = -1;
                int stepCount = -1;
                Measurement stepValue = null;
                switch (stepItem.getType()) {
                    case 1:
                        typeDesc = "Calibration";
                        stepCount = 10000;
                        stepValue = stepItem;
                        break;
                    case 2:
                        typeDesc = "Sanity Checks";
                        stepCount = 1000;
                        stepValue = stepItem;
                        break;
                    case 3:
                        typeDesc = "Info";
                        stepCount = 100000;
                        stepValue = stepItem;
                        break;
                    case 4:
                        // settings are written in the Settings section
                        break;
                    case 5:
                        typeDesc = "Battery Test";
                        stepCount = 4;
                        rangeStart = 0;
                        stepValue = stepItem;
                        break;
                    default:
                        throw new IllegalStateException("Unknown secondary result type:");
                }
                if (stepValue != null) {
                    // Only the battery step sets rangeStart, to 0; the others use stepCount as the
                    // id step, so a calibration step with id 7 gets Name id 10007. A step of 0
                    // makes a repeated battery id throw instead of moving on to the next free id.
                    if (rangeStart < 0) rangeStart = stepCount;
                    subTestIdSteps[childResults] = rangeStart;
                    subTestTypeList[childResults] = typeDesc;
                    subTestCategoryValues[childResults] = stepCount;
                    subTestValues[childResults] = stepValue;
                    childResults++;
                }
            }
        }
        // The main result uses step 0, so its id must be unused; scoreName, when not null,
        // replaces only the text shown in its Name.
        writeResultBody(categoryName, categoryIndex, 0, m, test.getScoreName());
        if (childResults > 0) {
            openTag("Results");
            for (int i = 0; i < childResults; i++) {
                openTag("Result");
                // Child results pass no score name and use their type description as the category.
                writeResultBody(subTestTypeList[i], subTestCategoryValues[i], subTestIdSteps[i], subTestValues[i], null);
                closeTag();
            }
            closeTag();
        }
        closeTag();
    }


    // Write the Name element; ids already used are moved on by step
    private void writeSettingName(Measurement m, int step, String scoreName) throws IOException
    {
        openTag("Name");
        int id = m.id;
        String text = sysInfo.getResultString(id);
        // Example: id 7 with step 10000 tries 10007 first; if that is taken, offset becomes 1 and
        // 20007 is used. With a step above 0, the bare id is never used as the key.
        int key = id + step;
        int offset = 0;
        if (idTable != null) {
            while (idTable.containsKey(new Integer(key))) {
                offset++;
                if (step == 0) throw new RuntimeException("Duplicate id " + key + " " + text);
                key += step;
            }
        }
        if (step > 0) {
            // The suffix counts the keys skipped, so a second calibration of the same id reads
            // calibration 1. Flag value 2 is checked before flag value 1.
            if ((m.flags & 2) != 0) text += " sanity check " + offset;
            else if ((m.flags & 1) != 0) text += " calibration " + offset;
        }
        if (idTable == null) idTable = new Hashtable();
        // The stored text includes any suffix but not scoreName, which is applied only to the
        // output.
        idTable.put(new Integer(key), text);

        if (scoreName != null) text = scoreName;

        writeEnumValue(text, key);

        closeTag();
    }


    // Write the name, value, status and optional details of one result
    private void writeResultBody(String categoryKey, int categoryValue, int subtestValue,
                                 Measurement m, String scoreName) throws IOException
    {
        writeSettingName(m, subtestValue, scoreName);
        writeResultValue("ResultValue", m);
        openTag("Status");
        // Status uses its own codes: unit 0 gives N/A (1), flag 8 gives Valid (0), anything else
        // Invalid (2). The unit check comes first, so flag 8 is ignored when the unit is 0.
        if (m.unit == 0) writeEnumValue("N/A", 1);
        else if ((m.flags & 8) != 0) writeEnumValue("Valid", 0);
        else writeEnumValue("Invalid", 2);
        closeTag();
        if (categoryKey != null) {
            openTag("Category");
            writeEnumValue(categoryKey, categoryValue);
            closeTag();
        }
        if ((m.flags & 0x10) != 0) {
            openTag("Checksum");
            // The low 32 bits of extra are the checksum; the ChecksumReference block below writes
            // the high 32 bits under the same flag.
            writeIntValue((byte) 0, (byte) 0, (byte) 22, (int) (m.extra & 0xFFFFFFFFL));
            closeTag();
        }
        if ((m.flags & 0x10) != 0) {
            openTag("ChecksumReference");
            writeIntValue((byte) 0, (byte) 0, (byte) 22, (int) (m.extra >>> 32));
            closeTag();
        }

        // Loops and Timestamp are written only for positive values, so zero or negative values
        // leave no element.
        if (m.divisor > 0) {
            openTag("Loops");
            writeIntValue((byte) 0, (byte) 0, (byte) 21, m.divisor);
            closeTag();
        }
        if (m.timestamp > 0) {
            openTag("Timestamp");
            writeIntValue((byte) 0, (byte) 0, (byte) 21, m.timestamp);
            closeTag();
        }

    }


    // Write the result of a suite and, recursively, of all its tests
    private void writeSuite(TestSuite rootTestSuite) throws IOException
    {
        int i;
        Test item;

        Test[] subitems = rootTestSuite.getTests();

        int categoryValue = rootTestSuite.getCategoryNumber();
        String categoryKey = rootTestSuite.getCategoryName();
        // The suite's own result comes before its tests. Nested suites use their own category,
        // while plain tests take this suite's category.
        writeResult(categoryKey, categoryValue, rootTestSuite);

        for (i = 0; i < subitems.length; i++) {
            if ((item = subitems[i]) instanceof TestSuite)
            {
                writeSuite((TestSuite) item);
            } else {
                writeResult(categoryKey, categoryValue, item);
            }
        }
    }


    // Write a Setting element for each setting of a test, once per id
    private void writeSettings(Test test) throws IOException
    {
        Measurement[] stepList = test.getSteps();
        if (stepList == null) return;
        Measurement[] settings = new Measurement[stepList.length];
        int settingsCount = 0;

        for (int i = 0; i < stepList.length; i++) {
            Measurement step = stepList[i];
            // Only type 4 steps are settings; the array is sized for all steps and filled from the
            // start.
            if (step.getType() == 4) settings[settingsCount++] = step;
        }
        for (int i = 0; i < settingsCount; i++) {
            Measurement measure = settings[i];
            String key = Integer.toString(measure.id);
            Measurement previous;
            // Settings are keyed by id as a string. A repeat that isEqualTo the earlier one is
            // skipped silently; a repeat that differs ends the export.
            if (settingsTable != null &&
                (previous = (Measurement) settingsTable.get(key)) != null) {
                if (!measure.isEqualTo(previous)) throw new IllegalStateException("duplicate id");
            } else {
                if (settingsTable == null) settingsTable = new Hashtable();
                settingsTable.put(key, measure);
                openTag("Setting");
                // Step 0 records the setting's id in idTable, so a later result with the same id,
                // also written with step 0, throws as a duplicate.
                writeSettingName(measure, 0, null);
                openTag("Values");
                // A setting with status text is written as an enum value pairing that text with
                // the raw value; any other setting is written as a scaled IntValue.
                if (measure.hasStatusText())
                    writeEnumValue(measure.getStatusText(), measure.value);
                else writeResultValue("IntValue", measure);
                closeTag();
                closeTag();
            }
        }
    }


    // Recursively write Setting elements for the nodes in the suite
    private void writeSuiteTree(TestSuite rootTestSuite) throws IOException
    {
        int i;
        Test item;

        Test[] subitems = rootTestSuite.getTests();
        // A node's own settings come before those of its children, in tree order.
        writeSettings(rootTestSuite);
        for (i = 0; i < subitems.length; i++) {
            if ((item = subitems[i]) instanceof TestSuite) writeSuiteTree((TestSuite) item);
            else writeSettings(item);
        }
    }


    // Write the Results section for the entire test suite
    private void writeResults() throws IOException
    {
        openTag("Results");
        writeSuite(rootSuite);
        closeTag();
    }


    // Write the Settings section: the settings of all tests followed by
    // the binary checksum setting
    private void writeSettingsSection() throws IOException
    {
        openTag("Settings");
        writeSuiteTree(rootSuite);

        openTag("Setting");
        openTag("Name");
        writeEnumValue("BinaryChecksum", 1000000000);
        closeTag();
        openTag("Values");
        openTag("StringValue");
        // The fingerprint is written as plain text, not CDATA, and the fixed enum number is not
        // recorded in idTable.
        writeText(sysInfo.computeFingerprint());
        closeTag();
        closeTag();
        closeTag();

        closeTag();
    }


    /**
     * Write benchmark data as XML to the open output
     */
    public final void exportBenchmark() throws IOException
    {
        // Requires open first, since every write goes through writer. Nothing is flushed or closed
        // here. Settings precede Results, so a result that repeats a setting's id fails, and a
        // second export needs deactivate first or the ids kept from the first export collide.
        writeXmlDeclaration();
        openTag("Benchmark");
        writeSystemInfo();
        writeSettingsSection();
        writeResults();
        closeTag();
    }


    public final void initialize(MIDlet midlet, ConfigFile cfg, SystemInfo sysInfo)
    {
        this.sysInfo = sysInfo;
    }


    // Reset the state variables and close any open output
    public final void deactivate()
    {
        idTable = null;
        settingsTable = null;
        depth = 0;
        // A fresh stack sized to the indents table matches the nesting limit.
        tagStack = new String[indents.length];
        try {
            close();
        }
        catch (Throwable t) {
            // Any failure to close is rethrown as an unchecked IllegalStateException that does not
            // carry the original cause.
            throw new IllegalStateException();
        }
    }


    public final void activate()
    {
        // Nothing to do
    }


    public final void destroy()
    {
        // Only drops references; an open writer stays open until close or deactivate.
        rootSuite = null;
        sysInfo = null;
    }


    /**
     * Set the output destination and the character encoding
     */
    public final void open(OutputStream s, String enc) throws UnsupportedEncodingException
    {
        encoding = enc;
        // A second open before close throws. An unsupported encoding makes the writer constructor
        // throw UnsupportedEncodingException, leaving writer unset.
        if (writer != null) throw new IllegalStateException();
        outputStream = s;
        writer = new OutputStreamWriter(s, enc);
    }


    /**
     * Close the output writer and release the output stream.
     *
     * @throws IOException if the writer cannot be closed.
     */
    public final void close() throws IOException
    {
        if (writer != null) {
            OutputStreamWriter openWriter = writer;
            // Clearing the field before closing means a failing close still leaves the exporter
            // ready for a new open. Closing an OutputStreamWriter also closes the stream it wraps.
            writer = null;
            openWriter.close();
        }
        if (outputStream != null) {
            // The stream is not closed directly here; only the reference is dropped.
            outputStream = null;
        }
    }
}
