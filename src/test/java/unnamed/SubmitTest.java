/*
 * Checks the MIDlet's Submit path against local HTTP servers bound to the port named in its
 * /Misc/Submit.txt config. One test runs a full benchmark against ResultServer and reads the
 * stored XML back. The others use answering, a com.sun HttpServer that records the request body
 * and replies with fixed text, and submit, which starts the upload by reflection and polls for an
 * Alert or the submitted text. The server field holds the latest server so stopServer can shut it
 * after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import javax.microedition.lcdui.Alert;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import resultserver.ResultServer;

/** Submit: the export reaches a server at the configured address, and its answer is read. */
public class SubmitTest {
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** The port of the result server address that the MIDlet's Submit config names. */
    private static int configuredPort() throws Exception {
        Properties config = new Properties();
        config.load(new InputStreamReader(SubmitTest.class.getResourceAsStream("/Misc/Submit.txt"), "ISO-8859-1"));
        // Properties reads the file as ISO-8859-1 key=value lines; URL.getPort gives -1 when the
        // Url names no port, which InetSocketAddress would reject.
        return new URL(config.getProperty("Url")).getPort();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A server that keeps the body it is sent and answers with the text given. */
    private byte[][] answering(final String answer) throws Exception {
        // A one-slot array, since the handler lambda cannot assign a local; the caller reads slot
        // 0 after the request has been handled.
        final byte[][] body = new byte[1][];
        server = HttpServer.create(new InetSocketAddress("localhost", configuredPort()), 0);
        server.createContext("/", exchange -> {
            body[0] = readAll(exchange.getRequestBody());
            byte[] text = answer.getBytes("ISO-8859-1");
            // For HttpServer a length of -1 means no body and 0 would mean chunked, so an empty
            // answer is sent as -1.
            exchange.sendResponseHeaders(200, text.length == 0 ? -1 : text.length);
            OutputStream out = exchange.getResponseBody();
            out.write(text);
            out.close();
        });
        server.start();
        return body;
    }

    /** Submits, as the results screen's Submit command does, and waits for what follows. */
    private static Object submit(MidletHost host) throws Exception {
        // Starts the submission directly, with no benchmark run first, then polls every 20 for up
        // to 30000 milliseconds.
        MidletHost.invoke(host.midlet, "scheduleAction", Byte.valueOf((byte) 17));
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // Failures come back as the Alert's title and success as the screen text, so callers
            // compare either as a string.
            if (host.current() instanceof Alert) {
                return ((Alert) host.current()).getTitle();
            }
            if (host.text() != null && host.text().indexOf("Results Submitted") >= 0) {
                return host.text();
            }
            Thread.sleep(20);
        }
        throw new AssertionError("neither done nor an alert");
    }

    @Test
    public void runThenSubmitStoresTheResults() throws Exception {
        server = ResultServer.start(configuredPort());
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        host.press("Run Benchmark");
        host.waitForState(3, 120000);
        String score = MidletHost.row(host.text(), "Benchmark Score");
        host.press("Submit");
        host.waitForState(3, 30000);
        assertTrue(host.text().indexOf("Results Submitted") >= 0);

        URL stored = new URL("http://localhost:" + configuredPort() + "/results/1");
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stored.openStream());
        XPath path = XPathFactory.newInstance().newXPath();
        assertEquals("2.0", path.evaluate("/Benchmark/System_Info/Main/MidpVersion/Version", xml));
        assertEquals("220", path.evaluate("/Benchmark/System_Info/Ui/DisplayHeightFull/IntValue", xml));
        assertEquals("Smooth", path.evaluate(
            "/Benchmark/Settings/Setting[Name/EnumValue/Formatted='Shading']/Values/EnumValue/Formatted", xml));
        String main = "/Benchmark/Results/Result[Name/EnumValue/Plain='1']";
        // The score in the export must equal the one shown on screen, and the main result must be
        // Valid.
        assertEquals(score, path.evaluate(main + "/ResultValue", xml));
        assertEquals("Valid", path.evaluate(main + "/Status/EnumValue/Formatted", xml));
        assertEquals("10", path.evaluate("count(/Benchmark/Results/Result)", xml));
    }

    @Test
    public void bodyIsGzipInBase64AndABareAddressIsTaken() throws Exception {
        // The answer is a bare address line with no status text, which the MIDlet still takes as
        // success.
        byte[][] body = answering("http://localhost/results/7\n");
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        assertTrue(String.valueOf(submit(host)).indexOf("Results Submitted") >= 0);

        String text = new String(body[0], "ISO-8859-1");
        String boundary = "---------------------------12f54e3b52b3431";
        // Splitting on the boundary leaves the text before the first boundary in parts[0], the
        // benchmark field in parts[1], the second field in parts[2], and the closing -- with its
        // CRLF in parts[3].
        String[] parts = text.split("--" + boundary);
        assertEquals("--\r\n", parts[3]);
        assertTrue(parts[1].startsWith("\r\nContent-Disposition: form-data; name=\"benchmark\""));
        assertTrue(parts[2].endsWith("\r\n\r\nmidlet\r\n"));
        // The field value starts after the blank line that ends its headers; the MIME decoder
        // skips the line breaks in it.
        String encoded = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4);
        // the decompressor checks the gzip footer's CRC and length
        byte[] xml = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(
            Base64.getMimeDecoder().decode(encoded))));
        String export = new String(xml, "ISO-8859-1");
        assertTrue(export.startsWith("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"));
        assertTrue(export.endsWith("</Benchmark>"));
    }

    @Test
    public void answersWithoutAnAddressFail() throws Exception {
        answering("");
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        assertEquals("Submission failed", submit(host));
        server.stop(0);
        // This text goes out as the body of a 200 response, so the MIDlet sees a status line as
        // its answer, not an error status.
        answering("HTTP/1.1 500 Internal Server Error\r\n\r\n");
        host.press("OK");
        host.waitForState(1, 10000);
        assertEquals("Submission failed", submit(host));
        server.stop(0);
        answering("\r\n\r\n");
        host.press("OK");
        host.waitForState(1, 10000);
        assertEquals("blank lines only", "Submission failed", submit(host));
    }

    @Test
    public void nothingListeningGivesTheAlert() throws Exception {
        MidletHost host = MidletHost.start(MidletHost.DEVICE);
        // With no server on the port the connection itself fails, which gives a different alert
        // title from a bad answer.
        assertEquals("Connection Failed", submit(host));
        host.press("OK");
        host.waitForState(1, 10000);
    }
}
