// Stands in for the SpigotMC update listing (api.spigotmc.org): answers with one given version.
package stubserver.hosts;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@code GET /legacy/update.php?resource=<id>}: 200 with the version as plain text, as the real
 * listing does. Any other method: 405.
 *
 * <p>Run with {@code java -cp <stubs jar> stubserver.hosts.UpdateListing <port> <version>}, or
 * in-process with {@link #start(int, String)}. Point the plug-in at it with
 * {@code -Dengine3d.update.api=http://127.0.0.1:<port>/legacy/update.php?resource=}.
 */
public final class UpdateListing extends Host {

    /** How many times the listing was asked, for tests. */
    public final AtomicInteger requests = new AtomicInteger();
    private final String version;

    private UpdateListing(int port, String version) throws IOException {
        super(port, "/legacy/update.php");
        this.version = version;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8165;
        String version = args.length > 1 ? args[1] : "1.0.0";
        UpdateListing listing = start(port, version);
        System.out.println("update listing on http://127.0.0.1:" + listing.port() + " answering " + version);
    }

    /** Starts it on loopback; port 0 picks a free one. */
    public static UpdateListing start(int port, String version) throws IOException {
        UpdateListing listing = new UpdateListing(port, version);
        listing.http.start();
        return listing;
    }

    @Override
    void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            requests.incrementAndGet();
            System.out.println("asked " + ex.getRequestURI() + ", answered " + version);
            byte[] body = version.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
