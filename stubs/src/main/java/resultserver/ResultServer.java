/*
 * Stand-in for the result server, which can't be had: plain Java SE, not part of the MIDlet jar.
 * It takes the MIDlet's multipart POST, decodes the Base64 of its "benchmark" part, gunzips it
 * (the decompressor checks the CRC and length), parses the XML as well-formed and stores it. The
 * answer's first line is the address under which a GET serves that XML back.
 */
package resultserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ResultServer {
    private static final String PATH = "/results";

    private final Map<String, byte[]> stored = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger lastId = new AtomicInteger();

    private ResultServer() {
    }

    /** Listens on this machine at the port given; http://localhost:port/results takes posts. */
    public static HttpServer start(int port) throws IOException {
        final ResultServer results = new ResultServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext(PATH, exchange -> {
            try {
                if (exchange.getRequestMethod().equals("POST")) {
                    results.store(exchange);
                } else {
                    results.serve(exchange);
                }
            } catch (Exception e) {
                answer(exchange, 400, "text/plain", ("Bad submission: " + e + "\n").getBytes("UTF-8"));
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        start(port);
        System.out.println("Result server at http://localhost:" + port + PATH);
    }

    private void store(HttpExchange exchange) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length());
        String body = new String(readAll(exchange.getRequestBody()), "ISO-8859-1");
        String encoded = null;
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).contains("name=\"benchmark\"")) {
                encoded = part.substring(end + 4);
            }
        }
        if (encoded == null) {
            throw new IOException("no benchmark part");
        }
        byte[] xml = readAll(new GZIPInputStream(new ByteArrayInputStream(
            Base64.getMimeDecoder().decode(encoded.trim()))));
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        String id = Integer.toString(lastId.incrementAndGet());
        stored.put(id, xml);
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + exchange.getLocalAddress().getPort();
        }
        answer(exchange, 200, "text/plain", ("http://" + host + PATH + "/" + id + "\n").getBytes("UTF-8"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] xml = stored.get(path.substring(path.lastIndexOf('/') + 1));
        if (xml == null) {
            answer(exchange, 404, "text/plain", "No such result\n".getBytes("UTF-8"));
        } else {
            answer(exchange, 200, "text/xml", xml);
        }
    }

    private static void answer(HttpExchange exchange, int status, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
