// Stand-in for the Insight server, which cannot be had here. Run with `java InsightServer.java` (JDK 17).
// Serves /healthcheck/<nexusId>/<repoId>/deltas, /scan and /bundle on 127.0.0.1. Settings (system properties):
// insight.port (8585), insight.scanInterval (seconds to the next scan, 3600), insight.reportDelay (seconds from a
// scan to its report, 5). All it answers comes from the scans it was sent and from these settings.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class InsightServer {
    static final long INTERVAL = Long.getLong("insight.scanInterval", 3600) * 1000;
    static final long REPORT_DELAY = Long.getLong("insight.reportDelay", 5) * 1000;

    record Received(long time, Element scan) {}

    static final Map<String, Received> scans = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("insight.port", 8585);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/healthcheck/", InsightServer::handle);
        server.start();
        System.out.println("Insight stand-in listening on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String[] p = ex.getRequestURI().getPath().split("/"); // "", healthcheck, nexusId, repoId, resource
            if (p.length != 5) {
                send(ex, 404, "text/plain", "no such resource".getBytes());
                return;
            }
            String key = p[2] + "/" + p[3];
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI());
            switch (p[4]) {
                case "deltas" -> sendDeltas(ex, scans.get(key));
                case "scan" -> {
                    Element scan;
                    try {
                        scan = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new GZIPInputStream(ex.getRequestBody())).getDocumentElement();
                    } catch (Exception e) {
                        send(ex, 400, "text/plain", ("unreadable scan: " + e).getBytes());
                        return;
                    }
                    Received r = new Received(System.currentTimeMillis(), scan);
                    scans.put(key, r);
                    System.out.println("scan of " + key + ": " + scan.getElementsByTagName("item").getLength() + " items");
                    sendDeltas(ex, r);
                }
                case "bundle" -> {
                    Received r = scans.get(key);
                    if (r == null || System.currentTimeMillis() < r.time + REPORT_DELAY) {
                        send(ex, 404, "text/plain", "no report yet".getBytes());
                    } else {
                        send(ex, 200, "application/zip", bundle(r.scan));
                    }
                }
                default -> send(ex, 404, "text/plain", "no such resource".getBytes());
            }
        }
    }

    /** Seconds to the next scan and, after a scan, to its report; a repository never scanned is due now. */
    static void sendDeltas(HttpExchange ex, Received r) throws IOException {
        long now = System.currentTimeMillis();
        String json = r == null ? "{\"nextScanUpload\":0}"
            : "{\"nextScanUpload\":" + Math.max(0, r.time + INTERVAL - now) / 1000
                + ",\"nextReportDownload\":" + Math.max(0, r.time + REPORT_DELAY - now) / 1000 + "}";
        send(ex, 200, "application/json", json.getBytes());
    }

    static byte[] bundle(Element scan) throws IOException {
        Element repo = (Element) scan.getElementsByTagName("repository").item(0);
        Element summary = (Element) scan.getElementsByTagName("summary").item(0);
        NodeList items = scan.getElementsByTagName("item");
        StringBuilder html = new StringBuilder("<html><body><h1>Health check of repository ")
            .append(esc(repo.getAttribute("id"))).append(" (").append(esc(repo.getAttribute("name"))).append(")</h1><p>")
            .append(esc(repo.getAttribute("remoteUrl"))).append("</p><p>Files: ").append(summary.getAttribute("files"))
            .append(", artifacts: ").append(summary.getAttribute("archives")).append(", snapshots: ")
            .append(summary.getAttribute("snapshots")).append("</p><table><tr><th>id</th><th>sha1</th><th>last access</th></tr>");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            html.append("<tr><td>").append(esc(item.getAttribute("id"))).append("</td><td>").append(esc(item.getAttribute("sha1")))
                .append("</td><td>").append(item.getAttribute("lastAccess")).append("</td></tr>");
        }
        html.append("</table></body></html>");
        String props = "errorMessage=" + (items.getLength() == 0 ? "The scan listed no artifacts" : "") + "\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry("bundle.properties"));
            zip.write(props.getBytes(StandardCharsets.ISO_8859_1));
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write(html.toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
