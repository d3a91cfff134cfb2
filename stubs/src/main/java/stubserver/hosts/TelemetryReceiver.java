// Stands in for the telemetry endpoint (resourcepack.ai): takes heartbeats and prints them.
package stubserver.hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * {@code POST} to any path: stores the body, prints it on one line and answers 204. Any other
 * method: 405.
 *
 * <p>Run with {@code java -cp <stubs jar> stubserver.hosts.TelemetryReceiver <port>}, or
 * in-process with {@link #start(int)}. Point the plug-in at it with
 * {@code -Dengine3d.telemetry.url=http://127.0.0.1:<port>/heartbeat}.
 */
public final class TelemetryReceiver {

    public final HttpServer http;
    /** Every heartbeat body received, oldest first, for tests to poll. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private TelemetryReceiver(HttpServer http) {
        this.http = http;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8166;
        TelemetryReceiver receiver = start(port);
        System.out.println("telemetry receiver on http://127.0.0.1:" + receiver.port());
    }

    /** Starts it on loopback; port 0 picks a free one. */
    public static TelemetryReceiver start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        TelemetryReceiver receiver = new TelemetryReceiver(http);
        http.createContext("/", receiver::handle);
        http.start();
        return receiver;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            // Line breaks are folded so that each heartbeat prints as exactly one line.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    .replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
            received.add(body);
            System.out.println("heartbeat " + ex.getRequestURI().getPath() + " " + body);
            ex.sendResponseHeaders(204, -1);
        }
    }
}
